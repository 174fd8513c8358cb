package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Handles the working directory button: a directory chooser. A confirmed choice becomes the
 * working directory (where temporary files and results go) and the folder the open dialogs start
 * in, and the free space on its disk is taken for the disk space checks of the calibration steps.
 */
public class WorkDirListener implements ActionListener
{
	final AppState baseRef;

	public WorkDirListener(AppState baseRef)
	{
		this.baseRef = baseRef;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Choose a working directory");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setCurrentDirectory(AppState.currentDirectory);
		if (chooser.showOpenDialog(TalbeVik.mainFrame) != JFileChooser.APPROVE_OPTION) return;
		File dir = chooser.getSelectedFile();
		AppState.currentDirectory = dir;
		ExecutorHub.workingDir = ExecutorHub.defaultSetting = ExecutorHub.importOptions = dir.getPath();
		AppState.frameCache = AppState.targetName = dir.getPath();
		TalbeVik.freeDiskSpaceGB = TalbeVik.freeGb = TalbeVik.freeSpaceGb = dir.getUsableSpace() / (1024.0 * 1024.0 * 1024.0);
		AppState.workDirSet = true;
	}
}
