package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*******************************************************************************
* Class CheckBoxEnableListener() : manages checkBoxEnable events
*******************************************************************************/
class CheckBoxEnableListener implements ActionListener {
	/**************************************************************************
	* method actionPerformed() : enables the target control only while the 
	* check box is selected : 
	**************************************************************************/
	public void actionPerformed(ActionEvent e) {		
		// The target's enabled state follows the check box only when an action event fires.
		// setSelected does not fire one, so the starting state must be set separately.
		if (TalbeVik.checkBoxEnable.isSelected()) {
			TalbeVik.enableTarget.setEnabled(true);
		}
		else {
			TalbeVik.enableTarget.setEnabled(false);
		}
	}
	
	/***************************************************************************
	* CheckBoxEnableListener() : constructor receiving a reference from owner :
	***************************************************************************/
	CheckBoxEnableListener(TalbeVik ancestor) {
		this.owner = ancestor;
	}
	
	// data members
	final TalbeVik owner; 
}
