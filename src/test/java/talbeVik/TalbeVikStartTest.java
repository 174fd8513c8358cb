/*
 * Starts the program through main and waits for the status label to read "ready", answering the
 * LibRaw error dialog if it appears. It then checks the main window's buttons by their action
 * commands, two of its combos and the register button, and how the mode combos react. The search
 * helper comes from ConfigDialogActionTest in the same package.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Starts the program as a user does and finds the main window with the controls of its steps. */
class TalbeVikStartTest {

	@Test
	void mainOpensTheMainWindow() throws Exception {
		TalbeVik.consoleEnabled = false;
		TalbeVik.main(new String[0]);

		// without the native library the start shows the LibRaw dialog and then goes on
		boolean dialogSeen = false;
		// Waits at most 30 s, checking every 200 ms.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && !"ready".equals(TalbeVik.statusLabel.getText())) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					List<JTextArea> texts = ConfigDialogActionTest.find((Container) w, JTextArea.class, new ArrayList<>());
					// The first text area of a shown dialog tells whether it is the LibRaw failure
					// message; its first button is then clicked on the event thread so the start
					// can go on.
					if (!texts.isEmpty() && texts.get(0).getText().contains("unable to load the LibRaw library")) {
						dialogSeen = true;
						SwingUtilities.invokeLater(() -> ConfigDialogActionTest.find((Container) w, AbstractButton.class, new ArrayList<>()).get(0).doClick());
					}
				}
			}
			Thread.sleep(200);
		}
		assertEquals("ready", TalbeVik.statusLabel.getText());
		// The dialog must appear exactly when the library did not load, and the two load flags
		// must agree.
		assertEquals(!TalbeVik.libLoaded, dialogSeen);
		assertEquals(TalbeVik.libLoaded, TalbeVik.nativeLibLoaded);

		assertTrue(TalbeVik.mainFrame.isShowing());
		List<String> commands = new ArrayList<>();
		// Gathers the action commands of every button in the content pane, nested ones included.
		for (AbstractButton b : ConfigDialogActionTest.find(TalbeVik.mainFrame.getContentPane(), AbstractButton.class, new ArrayList<>())) {
			commands.add(b.getActionCommand());
		}
		for (String command : new String[] { "OpenLights", "OpenDarks", "OpenFlats", "OpenBiass", "OpenDarkFlats",
				"OpenMasterFlat", "OpenMasterDark", "OpenMasterDarkFlat", "OpenMasterBiass", "openBPM", "OpenOtherProcessed",
				"removeDeselectedBiass", "removeDeselectedDarkFlats", "removeDeselectedBPM", "configureAPP" }) {
			assertTrue(commands.contains(command), command);
		}
		List<JComboBox> combos = ConfigDialogActionTest.find(TalbeVik.mainFrame.getContentPane(), JComboBox.class, new ArrayList<>());
		assertTrue(combos.contains(TalbeVik.bayerPatternComboBox) && combos.contains(TalbeVik.integrationMethodComboBox));
		// Passes if the button is shown or merely has a parent, so a button that is in the tree
		// but not on screen still counts.
		assertTrue(TalbeVik.registerButton.isShowing() || TalbeVik.registerButton.getParent() != null);

		// the mode combos work through their listeners: mode [2] resets and disables the sub combo
		SwingUtilities.invokeAndWait(() -> {
			// The sub combo is moved off index 0 first, so that mode [2] visibly resets it to 0.
			TalbeVik.subComboOne.setSelectedIndex(1);
			TalbeVik.modeComboOne.setSelectedItem(TalbeVik.modeNames[2]);
		});
		assertFalse(TalbeVik.subComboOne.isEnabled());
		assertEquals(0, TalbeVik.subComboOne.getSelectedIndex());
	}
}
