/*
 * Shows ImageProcessor.statusText in TalbeVik.statusColor on the status label, then revalidates
 * and repaints the content panel; ImageResampler.done queues it with invokeLater.
 */
package unnamed;

import talbeVik.TalbeVik;

class ResampleStatusUpdater implements Runnable {

	final ImageResampler owner;

	ResampleStatusUpdater( ImageResampler x ) {
		owner = x;
	}


	public void run() {

		TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
		TalbeVik.statusLabel.setText(ImageProcessor.statusText);
		TalbeVik.contentPanel.revalidate();
		TalbeVik.contentPanel.repaint();

	}

}
