package unnamed;

import java.io.File;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * Posted on the event thread by a step-2 task once its disk-space check passed: reads the free
 * space of the working directory's disk again and shows it with the space the task needs
 * (CalibrationSettings.requiredGb) and the task's progress in the main window's status line.
 */
class ProgressTask implements Runnable {

	final SwingWorker owner;

	ProgressTask(SwingWorker x) {
		owner = x;
	}

	public void run() {
		File dir = new File(ExecutorHub.workingDir == null ? "." : ExecutorHub.workingDir);
		TalbeVik.freeDiskSpaceGB = TalbeVik.freeGb = TalbeVik.freeSpaceGb = dir.getUsableSpace() / (1024.0 * 1024.0 * 1024.0);
		TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
		TalbeVik.statusLabel.setText("2) CALIBRATE " + owner.getProgress() + "%: needs "
				+ TalbeVik.gbFormat.format(CalibrationSettings.requiredGb) + " GB of the "
				+ TalbeVik.gbFormat.format(TalbeVik.freeGb) + " GB free on the working disk");
	}
}
