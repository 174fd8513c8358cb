/*
 * Drives the configuration dialog as a user would, then checks the VM options file and the tool
 * tip switch. The action is posted to the event thread while the test thread polls for the shown
 * dialog. Its controls are changed and OK is pressed inside invokeAndWait, so every Swing call
 * stays on the event thread.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration dialog writes the chosen heap size to the VM options file and applies the switches. */
class ConfigDialogActionTest {

	@TempDir
	File dir;

	/**
	 * Collects every descendant of c that is an instance of type, depth first; the other tests in
	 * this package reuse it.
	 */
	static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) find((Container) child, type, found);
		}
		return found;
	}

	@Test
	void okWritesTheHeapSizeAndKeepsOtherOptions() throws Exception {
		// One unrelated option and a 64G heap line, so the test can see the first line kept and
		// only the heap line replaced.
		VmOptionsFile.file = new File(dir, "talbevik.vmoptions");
		Files.write(VmOptionsFile.file.toPath(), Arrays.asList("-Dsun.java2d.opengl=false", "-Xmx64G"));
		TalbeVik.consoleEnabled = false;
		TalbeVik.toolTipsEnabled = true;

		// invokeLater leaves the test thread free to look for the dialog while the action runs.
		SwingUtilities.invokeLater(() -> new ConfigDialogAction()
				.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "configureAPP")));
		JDialog dialog = null;
		// Polls up to 150 times, every 200 ms, about 30 s in all.
		for (int i = 0; i < 150 && dialog == null; i++) {
			Thread.sleep(200);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
			}
		}
		JDialog d = dialog;
		SwingUtilities.invokeAndWait(() -> {
			find((Container) d, JComboBox.class, new ArrayList<>()).get(0).setSelectedIndex(0);
			List<JCheckBox> boxes = find((Container) d, JCheckBox.class, new ArrayList<>());
			boxes.get(0).setSelected(false); // tool tips off
			for (AbstractButton b : find((Container) d, AbstractButton.class, new ArrayList<>())) {
				if ("OK".equals(b.getText())) b.doClick();
			}
		});
		// An empty invokeAndWait lets the events posted by the OK click run before the checks.
		SwingUtilities.invokeAndWait(() -> { });

		assertEquals(Arrays.asList("-Dsun.java2d.opengl=false", "-Xmx1G"), Files.readAllLines(VmOptionsFile.file.toPath()));
		assertFalse(TalbeVik.toolTipsEnabled);
		assertFalse(ToolTipManager.sharedInstance().isEnabled());
	}
}
