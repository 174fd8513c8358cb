package unnamed;

import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

/*******************************************************************************
* StartupTask : the first task after the main frame is shown. It writes the
* native library log and the machine's resources to the console, applies the
* tool tip setting and reports in the status line that the program is ready.
*******************************************************************************/
public class StartupTask extends SwingWorker<Void, Void> {

	@Override
	protected Void doInBackground() {
		ConsoleWindow.writeLine(TalbeVik.log);
		ConsoleWindow.writeLine("operating system: " + TalbeVik.osName + ", " + TalbeVik.threadCount + " cores");
		ConsoleWindow.writeLine("memory: " + TalbeVik.appHeapMb + " MB heap of " + TalbeVik.systemRamMb + " MB RAM");
		return null;
	}

	@Override
	protected void done() {
		ToolTipManager.sharedInstance().setEnabled(TalbeVik.toolTipsEnabled);
		TalbeVik.statusLabel.setText("ready");
	}
}
