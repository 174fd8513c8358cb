/*
 * Handles requests to open frame files. It updates the controls, ends the process when
 * TalbeVik.licensed is false, and makes sure a working directory is set, clicking the work
 * directory button itself if needed. For the recognized commands it shows a multi-select chooser
 * titled for that command, asks once about multi-channel and multi-session modes before any frames
 * are loaded, and passes the approved chooser to a FrameLoadWorker. The flag returned by the first
 * updateControls call goes either to the worker or back into updateControls when the request stops
 * early. Shared state lives in static AppState, TalbeVik and ExecutorHub fields.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class OpenFileListener implements ActionListener 
{
	/**
	 * A new chooser is built for each accepted command, and the field is cleared once the chooser
	 * has been handed to the worker.
	 */
	private JFileChooser chooser;
	/**
	 * Shared state whose currentAction field records the command of the latest request.
	 */
	final AppState baseRef;
	
	public OpenFileListener(AppState baseRef)
	{
		this.baseRef = baseRef;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		
		// This runs before any check, so its returned flag can be passed back to updateControls
		// when the request ends without loading, or to the worker otherwise.
		boolean operationsCanceled = AppState.updateControls(false, false, false, true, false);
		
		// An unlicensed run ends the whole process with exit status 1 before any dialog is shown.
		if(!TalbeVik.licensed)
		{
			System.exit(1);
		}
		
		if(!AppState.workDirSet)
		{
			String title = "Choose a working directory";
			
			JTextArea msg = new JTextArea();
    		msg.setEditable(false);
    		msg.setFont(TalbeVik.uiFont);
    		msg.setBackground(Color.DARK_GRAY);
    		msg.setForeground(new Color(204, 255, 255));
    		msg.append(System.lineSeparator());
    		msg.append("Please choose a working directory");
    		msg.append(System.lineSeparator() +  System.lineSeparator());
    		msg.append("APP will save temporary files and results in this directory");
    		
    		msg.append(System.lineSeparator() + System.lineSeparator()); 
    		
    		// The message dialog is modal, so the working directory step below starts only after
    		// the user dismisses it.
    		JOptionPane.showMessageDialog(TalbeVik.mainFrame, msg, title, JOptionPane.DEFAULT_OPTION, TalbeVik.dialogIcon);
			
    		title = null;
			msg = null;
			
			// The button is enabled just long enough for doClick to run its listeners on this
			// thread, then disabled again, so workDirSet can be checked straight after.
			TalbeVik.workDirButton.setEnabled(true);
			TalbeVik.workDirButton.doClick();
			TalbeVik.workDirButton.setEnabled(false);
			
			//If no work dir is set abort the operation
			if(!AppState.workDirSet)
			{
				AppState.updateControls(operationsCanceled, false, false, true, false);
				return;
			}
		}

		// The command is stored before the filter below, so it is recorded even when it opens no
		// chooser.
		baseRef.currentAction = e.getActionCommand();
		
		// Any other command opens nothing and leaves the controls as the first updateControls call
		// set them.
		if(  "OpenLights".equals(baseRef.currentAction) ||
			 "OpenDarks".equals(baseRef.currentAction) ||
			 "OpenFlats".equals(baseRef.currentAction) ||
			 "OpenBiass".equals(baseRef.currentAction) ||
			 "OpenDarkFlats".equals(baseRef.currentAction)||
			 "OpenMasterFlat".equals(baseRef.currentAction) ||
			 "OpenMasterDark".equals(baseRef.currentAction) ||
			 "OpenMasterDarkFlat".equals(baseRef.currentAction) ||
			 "OpenMasterBiass".equals(baseRef.currentAction) ||
			 "openBPM".equals(baseRef.currentAction) ||
			 "OpenOtherProcessed".equals(baseRef.currentAction))
		{
			chooser = new JFileChooser(); 
			
			if("OpenLights".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the light frames for your project");
			}
			else if("OpenDarks".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the dark frames for your project");
			}
			else if("OpenFlats".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the flat frames for your project");
			}
			else if("OpenBiass".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the bias frames for your project");
			}
			else if("OpenDarkFlats".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the dark flat frames for your project");
			}
			else if("OpenMasterFlat".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the MasterFlat for your project");
			}
			else if("OpenMasterDark".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the MasterDark for your project");
			}
			else if("OpenMasterDarkFlat".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the MasterDarkFlat for your project");
			}
			else if("OpenMasterBiass".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the MasterBias for your project");
			}
			else if("openBPM".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the Bad Pixel Map for your project");
			}
			else if("OpenOtherProcessed".equals(baseRef.currentAction))
			{
				chooser.setDialogTitle("Please select the Other/Processed frames");
			}

			// The chooser starts in the folder remembered from the last approved selection.
			chooser.setCurrentDirectory(AppState.currentDirectory);
			
			
			FileChooserHelper.configure(chooser);
			
			Dimension dm = AppState.chooserSize();
			chooser.setPreferredSize(dm);
			
			dm = null;
			
			chooser.setMultiSelectionEnabled(true);
			
			// The dialog is modal. Any result other than APPROVE_OPTION, whether cancel or error,
			// takes the restore branch below.
			int returnVal = chooser.showOpenDialog(TalbeVik.mainFrame);

			if (returnVal == JFileChooser.APPROVE_OPTION) 
			{
				// The mode prompts appear only while no frame table exists and only once, because
				// modePromptShown is set after both questions whatever the answers, and nothing
				// here clears it.
				if(ExecutorHub.frameTable == null)
				{
					if(!AppState.modePromptShown)
					{
						// Each prompt is skipped when its box is already ticked. OK ticks the box
						// and calls the matching enable method; any other answer leaves the mode
						// off.
						if(!TalbeVik.multiChannelBox.isSelected())
						{
							String title = "Activate Multi-Channel mode ?";
							
							JTextArea msg = new JTextArea();
				    		msg.setFont(TalbeVik.uiFont);
				    		msg.setBackground(Color.DARK_GRAY);
				    		msg.setForeground(new Color(204, 255, 255));
				    		
				    		msg.append("Activate Multi-Channel mode ?" + System.lineSeparator() + System.lineSeparator());
				    		msg.append("Do you want to activate the Multi-Channel/Filter processing mode?" + System.lineSeparator() + System.lineSeparator());
				    		msg.append("If you are going to process data captured with different filters" + System.lineSeparator());
				    		msg.append("you will want to activate this mode, otherwise you can leave" + System.lineSeparator());
				    		msg.append("this mode disabled." + System.lineSeparator() + System.lineSeparator());
				    		msg.append("Click on OK to enable this mode");

				    		int mode = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, msg, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.dialogIcon);
				    		
				    		title = null;
				    		msg = null;
							
							if(mode == JOptionPane.OK_OPTION)
							{
								TalbeVik.multiChannelBox.setSelected(true);
								TalbeVik.enableMultiChannel();
							}
						}
						
						if(!TalbeVik.multiSessionBox.isSelected())
						{
							String title = "Activate Multi-Session mode ?";
							
							JTextArea msg = new JTextArea();
				    		msg.setFont(TalbeVik.uiFont);
				    		msg.setBackground(Color.DARK_GRAY);
				    		msg.setForeground(new Color(204, 255, 255));
				    		
				    		msg.append("Activate Multi-Session mode ?" + System.lineSeparator() + System.lineSeparator());
				    		msg.append("Do you want to activate the Multi-Session processing mode?" + System.lineSeparator() + System.lineSeparator());
				    		msg.append("If you are going to process data captured in different imaging sessions" + System.lineSeparator());
				    		msg.append("you will want to activate this mode, otherwise you can leave" + System.lineSeparator());
				    		msg.append("this mode disabled." + System.lineSeparator() + System.lineSeparator());
				    		msg.append("Click on OK to enable this mode");

				    		int mode = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, msg, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.dialogIcon);
				    		
				    		title = null;
				    		msg = null;
							
							if(mode == JOptionPane.OK_OPTION)
							{
								TalbeVik.multiSessionBox.setSelected(true);
								TalbeVik.enableMultiSession();
							}
						}
						
						AppState.modePromptShown = true;
					}
				}
				
				
				// The folder is remembered so that the next chooser opens where the user ended up.
				AppState.currentDirectory = chooser.getCurrentDirectory();

				// Loading is left to FrameLoadWorker, which receives the chooser, the command, the
				// cancel flag and the original event.
				FrameLoadWorker worker = new FrameLoadWorker(chooser, baseRef.currentAction, operationsCanceled, e);
				worker.execute();

				chooser = null;
			}
			else
			{
				// A cancelled or failed dialog restores the controls using the flag from the first
				// updateControls call.
				AppState.updateControls(operationsCanceled, false, false, true, false);
			}

		}
	}
}
