/*
 * Writes a white status line from the ExecutorHub fields (stack mode, the size and bit label built
 * by ImageLoader, stack method and frame count), then revalidates and repaints the content panel.
 */
package unnamed;

import talbeVik.TalbeVik;

class ResultStatusRefresher implements Runnable {

	final ImageProcessor owner;

	ResultStatusRefresher( ImageProcessor x ) {
		owner = x;
	}


	public void run() {

		TalbeVik.statusLabel.setForeground(java.awt.Color.WHITE);
		TalbeVik.statusLabel.setText((ExecutorHub.stackMode + " - " + ExecutorHub.bitsLabel) + " - " + ExecutorHub.stackMethod + " " + ExecutorHub.frameCount);
		TalbeVik.contentPanel.revalidate();
		TalbeVik.contentPanel.repaint();

	}

}
