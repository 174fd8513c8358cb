package unnamed;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import talbeVik.TalbeVik;

/*******************************************************************************
* ErrorDialog : shows a message text as a modal warning on the main frame.
* Callers on a worker thread wait until the user has closed it.
*******************************************************************************/
public class ErrorDialog {

	public void showMessage(JTextArea message) {
		message.setFont(TalbeVik.uiFont);
		message.setBackground(Color.DARK_GRAY);
		message.setForeground(new Color(204, 255, 255));
		message.setEditable(false);
		Runnable dialog = () -> JOptionPane.showMessageDialog(TalbeVik.mainFrame, message, "Warning",
				JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon);
		if (SwingUtilities.isEventDispatchThread()) {
			dialog.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(dialog);
			} catch (InterruptedException | InvocationTargetException e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				e.printStackTrace();
			}
		}
	}

	public void display(JTextArea message) {
		showMessage(message);
	}

	public void show(JTextArea message) {
		showMessage(message);
	}
}
