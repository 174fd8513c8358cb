/*
 * Shows ImageProcessor.statusText in TalbeVik.statusColor, then revalidates and repaints the
 * content panel so the change appears.
 */
package unnamed;

import talbeVik.TalbeVik;

class StatusTextUpdater implements Runnable {

	final ImageProcessor owner;

	StatusTextUpdater( ImageProcessor x ) {
		owner = x;
	}


	public void run() {

		TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
		TalbeVik.statusLabel.setText(ImageProcessor.statusText);
		TalbeVik.contentPanel.revalidate();
		TalbeVik.contentPanel.repaint();

	}

}
