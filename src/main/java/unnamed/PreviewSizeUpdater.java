/*
 * Resizes the preview panel to ImageProcessor.previewWidth by previewHeight and keeps that size in
 * owner.previewSize; revalidate makes the layout apply the new preferred size.
 */
package unnamed;

import java.awt.Dimension;

class PreviewSizeUpdater implements Runnable {

	final ImageProcessor owner;

	PreviewSizeUpdater( ImageProcessor x ) {
		owner = x;
	}


	public void run() {

		owner.previewSize = new Dimension(ImageProcessor.previewWidth, ImageProcessor.previewHeight);
		ExecutorHub.previewPanel.setPreferredSize(owner.previewSize);
		ExecutorHub.previewPanel.revalidate();

	}

}
