/*
 * Sets the status label to white text joining ExecutorHub's stack mode, bitsLabel, stack method
 * and frame count, then revalidates and repaints the content panel so the text shows.
 */
package unnamed;

import talbeVik.TalbeVik;

class ResultStatusUpdater implements Runnable {

	final ImageProcessor owner;

	ResultStatusUpdater( ImageProcessor x ) {
		owner = x;
	}


	public void run() {

		TalbeVik.statusLabel.setForeground(java.awt.Color.WHITE);
		TalbeVik.statusLabel.setText((ExecutorHub.stackMode + " - " + ExecutorHub.bitsLabel) + " - " + ExecutorHub.stackMethod + " " + ExecutorHub.frameCount);
		TalbeVik.contentPanel.revalidate();
		TalbeVik.contentPanel.repaint();

	}

}
