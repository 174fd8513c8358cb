/*
 * Handles the main window's events. Opening, iconifying, deiconifying, activating and deactivating
 * each call TalbeVik.refreshLayout, while closing first asks the user for confirmation. On a Yes
 * answer the handler closes the five map and stack objects held in static fields of
 * IntegrationWorker2, cancels TalbeVik.activeTask, disposes the window and ends the JVM; any other
 * answer leaves everything open.
 */
package talbeVik;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.IntegrationWorker2;

/*******************************************************************************
* Implementation of the WindowListener interface : check and close all
*******************************************************************************/
class WindowCloseListener implements WindowListener {
	WindowCloseListener(AppLauncher ancestor) {
		this.owner = ancestor;
	}
	
	@Override
	public void windowOpened(WindowEvent e) {
		TalbeVik.refreshLayout();
	}
	
	@Override
	public void windowIconified(WindowEvent e) {
		TalbeVik.refreshLayout();
	}
	
	@Override
	public void windowDeiconified(WindowEvent e) {
		TalbeVik.refreshLayout();
	}
	
	@Override
	public void windowActivated(WindowEvent e) {
		TalbeVik.refreshLayout();
	}
	
	@Override
	public void windowDeactivated(WindowEvent e) {
		TalbeVik.refreshLayout();
	}
	
	@Override
	public void windowClosing(WindowEvent e) {
		int status = -1;
		
		// The question is shown in a styled text area passed as the dialog message, using
		// TalbeVik.textFont with light text on dark gray.
		JTextArea textArea = new JTextArea();
		textArea.setFont(TalbeVik.textFont);
		textArea.setBackground(Color.DARK_GRAY);
		textArea.setForeground(new Color(204, 255, 255));
		textArea.append(System.lineSeparator() + System.lineSeparator());
		textArea.append("Do you really want to close Astro Pixel Processor?" + System.lineSeparator() + System.lineSeparator());
		
		Object[] options = null;
		// showConfirmDialog returns 0 for Yes, 1 for No and -1 when the dialog is dismissed
		// without a button.
		status = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, 
				                               textArea, 
				                               "Closing Astro Pixel Processor ...", 
				                               JOptionPane.YES_NO_OPTION, 
				                               JOptionPane.QUESTION_MESSAGE,
				                               TalbeVik.icon);
		options = null;
		
		// 0 is JOptionPane.YES_OPTION; No or a dismissed dialog returns without closing anything.
		if (status == (int)0) {
			// Each object is closed and its static field is set to null, so a repeated pass would
			// skip it.
			if (IntegrationWorker2.rejectionMapFile != null) {
				IntegrationWorker2.rejectionMapFile.close();
				IntegrationWorker2.rejectionMapFile = null;
			}   
			
			if (IntegrationWorker2.weightMapFile != null) {
				IntegrationWorker2.weightMapFile.close();
				IntegrationWorker2.weightMapFile = null;
			}   
			
			if (IntegrationWorker2.normalizationMapFile != null) {
				IntegrationWorker2.normalizationMapFile.close();
				IntegrationWorker2.normalizationMapFile = null;
			}
			
			if (IntegrationWorker2.integrationMap != null) {
				IntegrationWorker2.integrationMap.close();
				IntegrationWorker2.integrationMap = null;
			}
			
			if (IntegrationWorker2.stackB != null) {
				IntegrationWorker2.stackB.close();
				IntegrationWorker2.stackB = null;
			}
			
			// The running task is cancelled before the window is disposed.
			if (TalbeVik.activeTask != null) {
				TalbeVik.activeTask.cancel();
				TalbeVik.activeTask = null;
			}
			
			e.getWindow().dispose();
			// System.exit ends the JVM even if other non-daemon threads are still running.
			System.exit(0);
		}
	}
	
	@Override
	public void windowClosed(WindowEvent e) {
	}
	
	final AppLauncher owner;
}
