package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 *
 *
 * This SwingWorker does the actual load of the files selected with the open file dialog.
 * 
 */
public class FrameLoadWorker extends SwingWorker<Void, Void> {

	private JFileChooser fileChooser = null;
	private String actionName = null;
	private boolean useMetaData = false;
	
	// define some instance variables for the joptionpane
	JCheckBox allChannelsBox = null;
	/**
	 * Like allChannelsBox, these fields have package access because listener classes such as
	 * FilterTagListener read and change them while the dialog is open.
	 */
	JCheckBox filterTagBox = null;
	JTextField customChannelField = null;
	JCheckBox[] channelBoxes = null;
	JTextField customSessionField = null;
	JCheckBox[] sessionBoxes = null;
	private ActionEvent actionEvent = null;
	
	// define a static variable to check when the frame loading is finished
	public static volatile boolean finished = false;
    
    /**
     * 
     * constructor for the images worker
     * 
     */
    public FrameLoadWorker(JFileChooser fc, String action, boolean udm, ActionEvent ae) {
    	
    	fileChooser = fc;
    	actionName = action;
    	useMetaData = udm;
    	actionEvent = ae;
    	// The static flag is cleared for each new worker because load() waits at its end until it
    	// turns true; a true value left over from an earlier load would end that wait at once.
    	finished = false;
    	
    }  // end of constructor
    
	/**
	 * 
	 * This method asks for the channel / session assignment and starts the
	 * background load of the selected frames
	 * 
	 */
    protected Void load() throws Exception {

    	// reset the instance variables which could be used for the joptionpane
    	allChannelsBox = null;
    	filterTagBox = null;
    	customChannelField = null;
    	channelBoxes = null;
    	customSessionField = null;
    	sessionBoxes = null;
    	
    	// initialize the arrays for the channel and session names
    	String[] channelNames = null;
    	String[] sessionNames = null;
    	
    	String selectedDirectory = null;
    	
    	// load the BPM (bad pixel map) file 
		if ("openBPM".equals(actionName)) {

			// The bad pixel map skips both dialogs, so channelNames and sessionNames stay null for
			// this task.
			BackgroundTask loadBPM = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				  TalbeVik.frameTypes[6], useMetaData, false, 
				  false, false, false, channelNames, sessionNames);
			
			// add a property change listener for the BPM worker
			loadBPM.addPropertyChangeListener(loadBPM);
			ExecutorHub.executor.submit(loadBPM);	
		}
		// load the images
		else {
        	
			// check, which channel we are currently processing
			if (TalbeVik.assignChannelBox.isSelected()) {
				
				// check which filter/channel needs to be assigned to the images
				String channelseltitle = "To which channel do we need to assign the frame(s)?";
				JTextArea messageLabel = null;
			    messageLabel = new JTextArea();
			    messageLabel.setFont(TalbeVik.dialogFont);
	      		messageLabel.setBackground(Color.DARK_GRAY);
	      		messageLabel.setForeground (new Color(204, 255, 255));
	      		if ("OpenLights".equals(actionName)) {
			        messageLabel.append("To which channel/filter do we need to "
		      	  	  	+ "assign the light frame(s)?" + System.lineSeparator() + System.lineSeparator() 
		      	  	  	+ "Please be aware, that you can assign light frames only to 1 channel/filter" + System.lineSeparator() + System.lineSeparator()
		      	  	  	+ "Click on OK to confirm the chosen channel/filter." + System.lineSeparator()  + System.lineSeparator() 
		      	  	  	+ "Click on CANCEL, to abort adding the selected files to any channel/filter...");
	      		}
	      		
	      		// for all other files a multiple selection is possible
	      		else {
			        messageLabel.append("To which channel/filter do we need to "
		      	  	  	+ "assign the frame(s)?" + System.lineSeparator() + System.lineSeparator() 
		      	  	  	+ "Click on OK to confirm the chosen channel/filter." + System.lineSeparator()  + System.lineSeparator() 
		      	  	  	+ "Click on CANCEL, to abort adding the selected files to any channel/filter...");
	      		}
		      	
		      	// count the different channel names
		      	int additionalChannelNames = 0;
		      	// Counts the channel names that are neither a default channel nor "all channels";
		      	// each one gets its own checkbox in addition to the defaults.
		      	for (int i = 0; i < ExecutorHub.channelList.size(); i++) {
		      		
		      		boolean isPreselectedChannel = false;
		      		for (int j = 0; j < ExecutorHub.defaultChannels.length; j++) {
		      			if (ExecutorHub.channelList.get(i).equals(ExecutorHub.defaultChannels[j]) |
		      					ExecutorHub.channelList.get(i).equals("all channels")) {
		      				
		      				isPreselectedChannel = true;
		      				break;
		      			}
		      		}
		      		
		      		// if the current channel name does not match the pre defined channels
		      		// we change the channel boxes array size
		      		if (isPreselectedChannel == false) {
		      			additionalChannelNames++;
		      		}
		      	}
		      	
		      	// change the channel boxes array size
		      	int totalChannels = ExecutorHub.defaultChannels.length + additionalChannelNames;
		      	// Layout: message, all-channels box and heading, then one box per channel, then
		      	// custom label, custom field and filter tag box. For example, 8 defaults plus 2
		      	// custom names give 3 + 10 + 3 = 16 slots.
		      	Object[] options = new Object[3 + totalChannels + 3];
		      	options[0] = messageLabel;
		      	
		      	allChannelsBox = null;
		      	
		      	// for all frames except lights, an "all channels" option is offered
		      	if (!"OpenLights".equals(actionName)) {
			      	// For light frames slot 1 stays null and allChannelsBox stays null, so every
			      	// later use of it must test for lights first.
			      	allChannelsBox = new JCheckBox("all channels");
			      	allChannelsBox.setFont(TalbeVik.dialogFont);
			      	options[1] = allChannelsBox;
		      	}
		      	
		      	JLabel otherInfoLabel = new JLabel("Choose the channel for the frames:");
		      	otherInfoLabel.setFont(TalbeVik.dialogFont);
		      	options[2] = otherInfoLabel;
		      	
		      	channelBoxes = new JCheckBox[totalChannels];
		      	
		      	// After this loop firstIndex equals additionalChannelNames, so the custom names
		      	// fill the front of channelBoxes and the defaults fill the rest exactly.
		      	int firstIndex = 0;
		      	for (int i = 0; i < ExecutorHub.channelList.size(); i++) {
		      		
		      		boolean isPreselectedChannel = false;
		      		for (int j = 0; j < ExecutorHub.defaultChannels.length; j++) {
		      			if (ExecutorHub.channelList.get(i).equals(ExecutorHub.defaultChannels[j]) |
		      					ExecutorHub.channelList.get(i).equals("all channels")) {
		      				
		      				isPreselectedChannel = true;
		      				break;
		      			}
		      		}
		      		
		      		// if the current channel name does not match the pre defined channels
		      		//  we need to add it to the channel boxes
		      		if (isPreselectedChannel == false) {
		      			
			      		channelBoxes[firstIndex] = new JCheckBox((String) ExecutorHub.channelList.get(i));
			      		channelBoxes[firstIndex].setFont(TalbeVik.dialogFont);
			      		options[3 + firstIndex] = channelBoxes[firstIndex];
			      		firstIndex++;
		      		}
		      	}
		      	
		      	for (int i = 0; i < ExecutorHub.defaultChannels.length; i++) {
		      		// Defaults follow the custom names, so their index is shifted by firstIndex.
		      		channelBoxes[i + firstIndex] = new JCheckBox(ExecutorHub.defaultChannels[i]);
		      		channelBoxes[i + firstIndex].setFont(TalbeVik.dialogFont);
		      		options[3 + firstIndex +  + i] = channelBoxes[i + firstIndex];
		      	}
		      	JLabel otherinfoLabel2 = new JLabel("provide a custom channel:");
		      	otherinfoLabel2.setFont(TalbeVik.dialogFont);
		      	// With firstIndex equal to the custom count, this is slot 3 + totalChannels; the
		      	// custom field goes one slot later and the filter tag box two slots later.
		      	options[3 + firstIndex +  + ExecutorHub.defaultChannels.length] = otherinfoLabel2;
	    	
		      	// a checkbox which allows the user to choose, if a "FILTER" tag is used also for the channel,
		      	// if he loads / selects masterDarks, masterBiass or masterDarkFlats
		      	filterTagBox = new JCheckBox("apply \"FILTER\" header tag");
		      	filterTagBox.setFont(TalbeVik.dialogFont);
		      	
		      	// initialize the filter tag box to selected
		      	filterTagBox.setSelected(Boolean.TRUE);
		      	
		      	// The filter tag box starts selected and is cleared below only for dark, bias and
		      	// dark-flat types.
		      	options[3 + firstIndex +  + ExecutorHub.defaultChannels.length + 2] = filterTagBox;
				customChannelField = new JTextField(10);
				customChannelField.setFont(TalbeVik.dialogFont);
				
				// add the action listener to the filtertagBox
				ActionListener tagListener = new FilterTagListener(this);
				// Checking the filter tag box clears every explicit channel choice; see
				// FilterTagListener.
				filterTagBox.addActionListener(tagListener);
				
		    	// for all frames except lights, add the action listeners to the channel checkboxes
		    	// and to the all channels checkbox
				if (!"OpenLights".equals(actionName)) {
					
					for (int i = 0; i < totalChannels; i++) {  
						// The index tells the listener which box in channelBoxes it belongs to.
						ActionListener alExclusiveSelect = new CheckboxExclusiveListener(this, i);      
						channelBoxes[i].addActionListener(alExclusiveSelect);    
			        }
					ActionListener alSelectAllChannel = new ResetSelectionListener(this);
					allChannelsBox.addActionListener(alSelectAllChannel);    
			        
				}
				
		    	// add the action listeners to the channel checkboxes for enabling automatic selection / deselection
		    	// of the checkboxes, light frames can be assigned to only ONE channel
				if ("OpenLights".equals(actionName)) {
					
					for (int i = 0; i < channelBoxes.length; i++) {  
						ActionListener alSingleSelect = new SingleSelectListener(this, i);      
						channelBoxes[i].addActionListener(alSingleSelect);    
			        }
					KeyListener klClearOnType = new ClearOnTypeListener(this);
					customChannelField.addKeyListener(klClearOnType);
				}
				
				// the filterTag box shall be turned off, when the user selects / loads Darks or Biass or any master dark,
				// but shall be turned on when the user selects / loads light or "other" frames
				if ("OpenDarks".equals(actionName) |
						"OpenBiass".equals(actionName) |
						"OpenDarkFlats".equals(actionName) |
						"OpenMasterDark".equals(actionName) |
						"OpenMasterDarkFlat".equals(actionName) |
						"OpenMasterBiass".equals(actionName)) {
					
					// set the all Channel box to selected and the filterTagBox to clear
					allChannelsBox.setSelected(true);
					// allChannelsBox is not null here because none of these action names is
					// "OpenLights".
					filterTagBox.setSelected(false);
				}
				// With firstIndex equal to the custom count, this is slot 3 + totalChannels + 1.
				options[3 + firstIndex +  + ExecutorHub.defaultChannels.length + 1] = customChannelField;
					      	
		      	// show the channel selection dialog for the frames
		      	int n = confirm(options, channelseltitle);
		      	
		    	// set the instance objects to null again
		      	options = null;
		      	messageLabel = null;
		      	otherInfoLabel = null;
		      	otherinfoLabel2 = null;
		      	
		      	// user clicks the OK button
		      	if (n == JOptionPane.OK_OPTION) {
		      		
		      		// check which file type we have selected and process it
		      		
			      	// light frames have no all channels box,
			      	// here we need to store as many selected channels as possible
		      		if ("OpenLights".equals(actionName) || !allChannelsBox.isSelected()) {
		      			
		      			// For lights allChannelsBox is null, and this branch is reached safely
		      			// only because the || above stops before it is dereferenced.
		      			StringEqualityComparator se1 = new StringEqualityComparator(this);
						TreeSet<String> uniqueChannelNames = new TreeSet<String>(se1);
			      		for (int i = 0; i < channelBoxes.length; i++) {
			      			if (channelBoxes[i].isSelected()) {
			      				uniqueChannelNames.add(channelBoxes[i].getText());
			      			}
			      		}
			      		// check if the custom channel field has some characters
			      		String checkText = customChannelField.getText();
			      		// Only empty text is skipped; whitespace-only text is added as a channel
			      		// name.
			      		if (checkText.length() != 0) {
			      			uniqueChannelNames.add(checkText);
			      		}
			      		// if the set is not empty, we are sure, that at least 1 channel was
			      		// selected and we can access it's getNext value
				      	if (uniqueChannelNames.size() > 0) {
				      		// The set keeps one entry per name as judged by the comparator, and
				      		// the array follows the set's order, not the dialog order.
				      		channelNames = new String[uniqueChannelNames.size()];
				      		Iterator channelIterator = uniqueChannelNames.iterator();
				      		int i = 0;
				      		while (channelIterator.hasNext()) {
				      			channelNames[i] = (String)channelIterator.next();
				      			i++;
				      		}
				      	}
				      	// if no channel was selected and the FILTER header tag is not applied, we abort
				      	else {
				      		
				      		// With no channel chosen, loading continues only if the FILTER tag is
				      		// applied; channelNames then becomes just the metadata marker below.
				      		channelNames = null;
				      		
				      		// filterTagBox is always set by this point, so only the selection
				      		// state decides.
				      		if ((filterTagBox != null) && (filterTagBox.isSelected() == false)) {
					    		
			      				// here we abort the file loading
					    		String header = "No channel was selected";
					    		String text = "No channel was selected," + System.lineSeparator()
					    				+ "so the frames are not loaded." + System.lineSeparator() + System.lineSeparator()
					    				+ "Please load the frames again" + System.lineSeparator() + "and assing a channel.";
					    		
					    		// inform the user
						    	SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame, text, header, JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon));
						    	
						    	// reset and abort the loading
						    	allChannelsBox = null;
						    	channelBoxes = null;
						    	customChannelField = null;
						    	
						    	// The UI is re-enabled before returning; no task is submitted and
						    	// the final wait loop is never reached.
						    	ExecutorHub.reenableFrame(useMetaData, false, false, true, false);
					    		return null;
				      		}
				      		
				      		// set the instance objects to null again
				      		uniqueChannelNames = null;
				      		se1 = null;
				      	}
		      		}
		      		
		      		// the all channel is selected
		      		else if (allChannelsBox.isSelected()) {
		      			
			      		// Reached only for non-light frames with the all-channels box checked.
			      		channelNames = new String[1];
			      		channelNames[0] = "all channels";
		      		}
		      		
		      		// set the instance objects to null again
		      		allChannelsBox = null;
		      		channelBoxes = null;
		      		customChannelField = null;
		      		
		      		// if the FILTER header tag shall be applied, "useChannelMetaDataString"
		      		// is added as the very last entry of the channel names
		      		if ((filterTagBox != null) && (filterTagBox.isSelected())) {
		      			
		      			// we check, if the user selected only THIS channel, or any or some channels
		      			// in every case we extend the channel selection by the useChannelMetaDataString
		      			// unless "all channels" is selected
		      			if (channelNames != null) {
		      				// The marker is not added when "all channels" is among the names,
		      				// including when it was typed into the custom field.
		      				boolean isAlreadyAssigned = false;
		      				int size = channelNames.length;
		      				for(int i = 0;i < size; i++) {
		      					if (channelNames[i].equals("all channels")) {
		      						isAlreadyAssigned = true;
		      						break;
		      					}
		      				}
		      				// extend the channel name array
		      				if (isAlreadyAssigned == false) {
		      					
		      					// For example, {"R", "G"} becomes {"R", "G",
		      					// "useChannelMetaDataString"}.
		      					String[] cloneChannelNames = new String[size + 1];
	      						for(int i = 0;i < size; i++) {
	      							cloneChannelNames[i] = channelNames[i];
	      						}
	      						cloneChannelNames[size] = "useChannelMetaDataString";
	      						
			      				// set the instance objects to null again
			      				channelNames = null;
			      				
			      				channelNames = cloneChannelNames;
			      				cloneChannelNames = null;
		      				}
		      			}
		      			// apply "useChannelMetaDataString" to the "channelNames" array
		      			else {
		      				// No explicit channel was chosen, so the channel is taken from the
		      				// header alone.
		      				channelNames = new String[1];
		      				channelNames[0] = "useChannelMetaDataString";
		      			}
		      		}
	      		}
		      	// user clicks the CANCEL button or closes the dialog
		      	else {
		      		allChannelsBox = null;
		      		channelBoxes = null;
		      		customChannelField = null;
		      		
		      		// Cancel and closing the dialog both abort the whole load, and the session
		      		// dialog is never shown.
		      		ExecutorHub.reenableFrame(useMetaData, false, false, true, false);
		      		return null;
		      	}
		
		    	// set the instance objects to null again
		      	options = null;
			}
       
            // check which session we need to assign the loaded images to
            if (TalbeVik.assignSessionBox.isSelected()) {
            	
        		// check which session needs to be assigned to the images
        		String sesseltitle = "To which session do we need to assign the frame(s)?";
        		
    			JTextArea messageLabel = null;
       			messageLabel = new JTextArea();
      		    messageLabel.setFont(TalbeVik.dialogFont);
    			messageLabel.setBackground(Color.DARK_GRAY);
    			messageLabel.setForeground (new Color(204, 255, 255));
      		   
      	      	// light frames can be assigned to only 1 session at once
      	      	if ("OpenLights".equals(actionName)) {
      	      		messageLabel.append("To which session do we need to "
      	      				+ "assign the frame(s)?" + System.lineSeparator() + System.lineSeparator() 
      	      				+ "Please be aware, that you can assign light frames only to 1 session"
      						+ System.lineSeparator() + System.lineSeparator() + "Click on OK to confirm the chosen session."
      						 + System.lineSeparator() + System.lineSeparator() + "Click on CANCEL, to abort adding the selected files to any session...");
          	  	}
      	      	else {
      	      		messageLabel.append("To which session do we need to "
      	      				+ "assign the frame(s)?" + System.lineSeparator() + System.lineSeparator() 
      	      				+ "Click on OK to confirm the chosen session." + System.lineSeparator() 
      	      				+ System.lineSeparator() + "Click on CANCEL, to abort adding the selected files to any session...");  	      			
      	      	}
      	      	  	
      	      	// count the different session names
      	      	int additionalSessionNames = 0;
      	      	// Same counting as for channels, with "all sessions" treated as a predefined name.
      	      	for (int i = 0; i < ExecutorHub.sessionList.size(); i++) {
      	      		
      	      		boolean isPreselectedSession = false;
      	      		for (int j = 0; j < ExecutorHub.defaultSessions.length; j++) {
      	      			if (ExecutorHub.sessionList.get(i).equals(ExecutorHub.defaultSessions[j]) |
      	      					ExecutorHub.sessionList.get(i).equals("all sessions")) {
      	      				
      	      				isPreselectedSession = true;
      	      				break;
      	      			}
      	      		}
      	      		
      	      		// if the current session name does not match the pre defined sessions
      	      		// we change the session boxes array size
      	      		if (isPreselectedSession == false) {
      	      			additionalSessionNames++;
      	      		}
      	      	}
      	      	
      	      	// change the session boxes array size
      	      	int totalSessions = ExecutorHub.defaultSessions.length + additionalSessionNames;
      	      	// The session dialog has no filter tag box, so only two trailing slots are needed:
      	      	// the custom label and the custom field.
      	      	Object[] options = new Object[3 + totalSessions + 2];
      	      	options[0] = messageLabel;
      	      	
      	      	// Null for light frames, just like allChannelsBox.
      	      	JCheckBox allSessionsBox = null;
      	      	if (!"OpenLights".equals(actionName)) {
      	      		allSessionsBox = new JCheckBox("all sessions");
      	      		allSessionsBox.setFont(TalbeVik.dialogFont);
      	      		options[1] = allSessionsBox;
      	      	}

    	      	JLabel otherInfoLabel = new JLabel("Choose the session for the frames:");
    	      	otherInfoLabel.setFont(TalbeVik.dialogFont);
      	      	options[2] = otherInfoLabel;
      	      	
      	      	sessionBoxes = new JCheckBox[totalSessions];
      	      	// Custom session names come first, and the defaults follow at offset firstIndex.
      	      	int firstIndex = 0;
      	      	for (int i = 0; i < ExecutorHub.sessionList.size(); i++) {
  	      		
      	      		boolean isPreselectedSession = false;
      	      		for (int j = 0; j < ExecutorHub.defaultSessions.length; j++) {
      	      			if (ExecutorHub.sessionList.get(i).equals(ExecutorHub.defaultSessions[j]) |
      	      					ExecutorHub.sessionList.get(i).equals("all sessions")) {
      		      				
      	      				isPreselectedSession = true;
      	      				break;
      	      			}
      	      		}
      	      	
      		    	// if the current session name does not match the pre defined sessions
      	      		//  we need to add it to the session boxes
      	      		if (isPreselectedSession == false) {
      	      			
      	      			sessionBoxes[firstIndex] = new JCheckBox((String) ExecutorHub.sessionList.get(i));
      	      			sessionBoxes[firstIndex].setFont(TalbeVik.dialogFont);
      			      	options[3 + firstIndex] = sessionBoxes[firstIndex];
      			      	firstIndex++;
      	      		}
      	      	}
      	      	
      	      	for (int i = 0; i < ExecutorHub.defaultSessions.length; i++) {
      	      		sessionBoxes[i + firstIndex] = new JCheckBox(ExecutorHub.defaultSessions[i]);
      	      		sessionBoxes[i + firstIndex].setFont(TalbeVik.dialogFont);
      	      		options[3 + firstIndex +  + i] = sessionBoxes[i + firstIndex];
      	      	}
      	      	JLabel otherinfoLabel2 = new JLabel("provide a custom session:");
      	      	otherinfoLabel2.setFont(TalbeVik.dialogFont);
      	      	options[3 + firstIndex +  + ExecutorHub.defaultSessions.length] = otherinfoLabel2;
      	      	customSessionField = new JTextField(10);
      	      	customSessionField.setFont(TalbeVik.dialogFont);
      	      		
      	      	// Only light frames get single-select behaviour; other frame types may check any
      	      	// number of sessions.
      	      	if ("OpenLights".equals(actionName)) {
      				
      	      		for (int i = 0; i < totalSessions; i++) {  
	    				ActionListener alSingleSelect = new SingleSelectTextListener(this, i);      
	    				sessionBoxes[i].addActionListener(alSingleSelect);    
      	      		}
      	      		KeyListener klClearOnType = new ClearTextOnTypeListener(this);
      	      		customSessionField.addKeyListener(klClearOnType);
      	      	}
      	      	// With firstIndex equal to the custom count, this is slot 3 + totalSessions + 1,
      	      	// the last slot.
      	      	options[3 + firstIndex + ExecutorHub.defaultSessions.length + 1] = customSessionField;
            		      	
      	      	// show the session selection dialog for the frames
      	      	int n = confirm(options, sesseltitle);
      	      		
    	    	// set the instance objects to null again
      	      	options = null;
      	      	messageLabel = null;
      	      	otherInfoLabel = null;
      	      	otherinfoLabel2 = null;
      	      		
      	      	// user clicks the OK button
      	      	if (n == JOptionPane.OK_OPTION) {
      	      		
      	      		// here we store as many selected sessions as possible
      	      		if ("OpenLights".equals(actionName) || !allSessionsBox.isSelected()) {
      	      			
      	      			// Reached for lights only because the || above stops before touching the
      	      			// null allSessionsBox.
      	      			StringEqualsComparator se1 = new StringEqualsComparator(this);
      					TreeSet<String> uniqueSessionNames = new TreeSet<String>(se1);
      		      		for (int i = 0; i < sessionBoxes.length; i++) {
      		      			if (sessionBoxes[i].isSelected()) {
      		      				uniqueSessionNames.add(sessionBoxes[i].getText());
      		      			}
      		      		}
      		      		// check if the custom session field has some characters
      		      		String checkText = customSessionField.getText();
      		      		// As with channels, any non-empty text counts, including spaces alone.
      		      		if (checkText.length() != 0) {
      		      			uniqueSessionNames.add(checkText);
      		      		}
      		      		// if the set of session names is not empty, we are sure, that at least 1 session was
      		      		// selected and we can access it's getNext value
      			      	if (uniqueSessionNames.size() > 0) {
      			      		// The array follows the comparator's order, with duplicates dropped.
      			      		sessionNames = new String[uniqueSessionNames.size()];
      			      		Iterator sessionIterator = uniqueSessionNames.iterator();
      			      		int i = 0;
      			      		while (sessionIterator.hasNext()) {
      			      			sessionNames[i] = (String)sessionIterator.next();
      			      			i++;
      			      		}
      			      	}
      			      	// if no session was selected, we do not process anything
      			      	else {
      			      		
        		    		// here we abort the file loading
        		    		String header = "No session was selected";
        		    		// Unlike channels, an empty session choice always aborts; there is no
        		    		// header fallback.
        		    		String text = "No session was selected," + System.lineSeparator()
        		    				+ "so the frames are not loaded." + System.lineSeparator() + System.lineSeparator()
        		    				+ "Please load the frames again" + System.lineSeparator() + "and assing a session.";
        		    		
        		    		// inform the user
        			    	SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame, text, header, JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon));
        			    	
        			    	// reset and abort the loading
                			sessionNames = null;
        			    	sessionBoxes = null;
        			    	customSessionField = null;
                			selectedDirectory = null;
        			    	
        			    	// The UI is re-enabled, and no task is submitted.
        			    	ExecutorHub.reenableFrame(useMetaData, false, false, true, false);
        		    		return null;
        		      	}
      		      	}
      		      	// the all session is selected
      		      	else if (allSessionsBox.isSelected()) {
      		      			
      				    // Reached only for non-light frames with "all sessions" checked.
      				    sessionNames = new String[1];
      				    sessionNames[0] = "all sessions";
      	      		}
      		      		
      	      		// set the instance objects to null again
       	      		allSessionsBox = null;
      	      		otherinfoLabel2 = null;
      		      	sessionBoxes = null;
      		      	customSessionField = null;   
      		      	selectedDirectory = null;
      	      	}
      	      	// user clicks the CANCEL button or closes the dialog
      	      	else {
      	      		sessionBoxes = null;
      	      		customSessionField = null;
      	      		
      	      		// Cancel and closing the dialog both end the load without submitting a task.
      	      		ExecutorHub.reenableFrame(useMetaData, false, false, true, false);
      	      		return null;
      	      	}
      	      	otherinfoLabel2 = null;
      	      	allSessionsBox = null;
      		}
		}
            
		// map single letter channel names (L, R, G, B, H, S, O) to the predefined channel names
		if (channelNames != null) {
			
			// Single letters are matched case-insensitively after trimming, so " r " becomes
			// defaultChannels[1]. "s" maps to index 6 and "o" to index 7; index 5 is never
			// produced. The metadata marker and "all channels" pass unchanged.
			int length = channelNames.length;
			for (int j = 0;j < length; j++) {
				
				if (channelNames[j].toLowerCase().trim().equals("l")) {
					channelNames[j] =  (String)ExecutorHub.defaultChannels[0];
				}
				else if (channelNames[j].toLowerCase().trim().equals("r")) {
					channelNames[j] =  (String)ExecutorHub.defaultChannels[1];
				}
				else if (channelNames[j].toLowerCase().trim().equals("g")) {
					channelNames[j] =  (String)ExecutorHub.defaultChannels[2];
				}
				else if (channelNames[j].toLowerCase().trim().equals("b")) {
					channelNames[j] =  (String)ExecutorHub.defaultChannels[3];
				}
				else if (channelNames[j].toLowerCase().trim().equals("h")) {
					channelNames[j] =  (String)ExecutorHub.defaultChannels[4];
				}
				else if (channelNames[j].toLowerCase().trim().equals("s")) {
					channelNames[j] =  (String)ExecutorHub.defaultChannels[6];
				}
				else if (channelNames[j].toLowerCase().trim().equals("o")) {
					channelNames[j] =  (String)ExecutorHub.defaultChannels[7];
				}
			}
   		}
   		
		// now check which type of load we need to perform
		if ("OpenLights".equals(actionEvent.getActionCommand())) {
			
			// Frame type indices used: lights 0, flats 1, darks 2, bias 3, other 4, BPM 6, master
			// flat 7, master dark 8, master bias 9, dark flats 11, master dark flat 12.
			BackgroundTask loadLights = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				TalbeVik.frameTypes[0], useMetaData, false,	false, false, false, channelNames, sessionNames);
			
			// add a property change listener for the lights worker
			loadLights.addPropertyChangeListener(loadLights);
			ExecutorHub.executor.submit(loadLights);	
		}
		else if ("OpenDarks".equals(actionEvent.getActionCommand())) {
			
			BackgroundTask loadDarks = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				  TalbeVik.frameTypes[2], useMetaData, false, 
				  false, false, false, channelNames, sessionNames);
			// add a property change listener for the darks worker
			loadDarks.addPropertyChangeListener(loadDarks);
			ExecutorHub.executor.submit(loadDarks);	
		}
		else if ("OpenFlats".equals(actionEvent.getActionCommand())) {
			
			BackgroundTask loadFlats = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				  TalbeVik.frameTypes[1], useMetaData, false, 
				  false, false, false, channelNames, sessionNames);
			
			// add a property change listener to the flats worker
			loadFlats.addPropertyChangeListener(loadFlats);
			ExecutorHub.executor.submit(loadFlats);	
   		}
		else if ("OpenBiass".equals(actionEvent.getActionCommand())) {
			
			BackgroundTask loadBiass = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				  TalbeVik.frameTypes[3], useMetaData, false, 
				  false, false, false, channelNames, sessionNames);
			
			// add a property change listener for the biass worker
			loadBiass.addPropertyChangeListener(loadBiass);
			ExecutorHub.executor.submit(loadBiass);	
		}
		else if ("OpenDarkFlats".equals(actionEvent.getActionCommand())) {
			
			BackgroundTask loadDarkFlats = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				  TalbeVik.frameTypes[11], useMetaData, false, 
				  false, false, false, channelNames, sessionNames);
			
			// add a property change listener for the darkFlats worker
			loadDarkFlats.addPropertyChangeListener(loadDarkFlats);
			ExecutorHub.executor.submit(loadDarkFlats);	
		}
		else if ("OpenMasterFlat".equals(actionName)) {

			// The master and other types are chosen by actionName, the raw frame types above by
			// the event's action command.
			BackgroundTask loadMasterFlat = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				  TalbeVik.frameTypes[7], useMetaData, false, 
				  false, false, false, channelNames, sessionNames);
			
			// add a property change listener for the masterFlat worker
			loadMasterFlat.addPropertyChangeListener(loadMasterFlat);
			ExecutorHub.executor.submit(loadMasterFlat);	
		}
		else if ("OpenMasterDark".equals(actionName)) {
			
			BackgroundTask loadMasterDark = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				  TalbeVik.frameTypes[8], useMetaData, false, 
				  false, false, false, channelNames, sessionNames);
			
			// add a property change listener for the masterDark worker
			loadMasterDark.addPropertyChangeListener(loadMasterDark);
			ExecutorHub.executor.submit(loadMasterDark);	
		}
		else if ("OpenMasterDarkFlat".equals(actionName)) {
			
			BackgroundTask loadMasterDarkFlat = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				  TalbeVik.frameTypes[12], useMetaData, false, 
				  false, false, false, channelNames, sessionNames);
			
			// add a property change listener for the masterDarkFlat worker
			loadMasterDarkFlat.addPropertyChangeListener(loadMasterDarkFlat);
			ExecutorHub.executor.submit(loadMasterDarkFlat);	
		}
		else if ("OpenMasterBiass".equals(actionName)) {
			
			BackgroundTask loadMasterBiass = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				  TalbeVik.frameTypes[9], useMetaData, false, 
				  false, false, false, channelNames, sessionNames);
			
			// add a property change listener for the masterBiass worker
			loadMasterBiass.addPropertyChangeListener(loadMasterBiass);
			ExecutorHub.executor.submit(loadMasterBiass);	
		}
		else if ("OpenOtherProcessed".equals(actionName)) {
			
			BackgroundTask loadOther = new BackgroundTask(false, fileChooser.getSelectedFiles(),
				TalbeVik.frameTypes[4], useMetaData, false, false, false, false, channelNames, sessionNames);
			
			// add a property change listener for the other worker
			loadOther.addPropertyChangeListener(loadOther);
			ExecutorHub.executor.submit(loadOther);	
		}
    	
		// Keeps this worker running until another component sets finished, so done() runs only
		// after that. Interrupts are swallowed, so cancelling with interruption does not end the
		// wait.
		while (finished == false) {
    		try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// swallow this exception up
			}
    	}
	    return null;

    }  // end of load
    
    // Executed in event dispatching thread
    @Override
	public void done() {
        // get() rethrows any exception from load() wrapped in ExecutionException, which is passed
        // to ErrorReporter; a cancelled worker is ignored.
        try {
            get();
        }
        catch (InterruptedException ignore) {}
        catch (ExecutionException e) {
            // show the error message in a dialog
            ErrorReporter.report(e, "ActualOpenImageLoaderTask");
        }
        catch (CancellationException e) {
            // do nothing for a cancellation exception!!!
        }
    }  // end of done
    
    @Override
    protected Void doInBackground() throws Exception {
       
    	// The dialogs in load() are built on this background thread and shown on the event thread.
    	return load();
    }

    /** Shows the choice dialog on the event thread and returns the button chosen once it is closed. */
    private static int confirm(Object[] options, String title) throws Exception {
    	int[] answer = new int[1];
    	SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, options,
    			title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.dialogIcon));
    	return answer[0];
    }
   
}  // end of frame load worker

/* [EOF] */
