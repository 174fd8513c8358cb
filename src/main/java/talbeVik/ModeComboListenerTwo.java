/*
 * Updates the second group of controls when the user picks a mode in modeComboTwo. The modes at
 * positions 2 and 3 of TalbeVik.modeNames disable subComboTwo, fieldTwoA and fieldTwoB, and every
 * other mode enables them again. All of this state lives in static fields of TalbeVik.
 */
package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**************************************************************************
* ModeComboListenerTwo receives events from modeComboTwo:
**************************************************************************/
class ModeComboListenerTwo implements ActionListener {
	/**************************************************************************
	* method actionPerformed() : enables or disables the related controls
	* for the selected mode: 
	**************************************************************************/
	public void actionPerformed(ActionEvent e) {
		// The selected entry is read back by its index and cast, so the combo is expected to hold
		// String items.
		String mode = (String) TalbeVik.modeComboTwo.getItemAt(TalbeVik.modeComboTwo.getSelectedIndex());
		
		if (mode.equals(TalbeVik.modeNames[3]) || mode.equals(TalbeVik.modeNames[2])) {
			// Only the mode at position 2 also resets subComboTwo to its first entry before
			// disabling it; position 3 keeps the earlier choice.
			if (mode.equals(TalbeVik.modeNames[2])) {
				TalbeVik.subComboTwo.setSelectedIndex(0);
			}
			
			TalbeVik.subComboTwo.setEnabled(false);
			TalbeVik.fieldTwoA.setEnabled(false);
			TalbeVik.fieldTwoB.setEnabled(false);
		}
		else {
			TalbeVik.subComboTwo.setEnabled(true);
			TalbeVik.fieldTwoA.setEnabled(true);
			TalbeVik.fieldTwoB.setEnabled(true);
		}
	}
	
	/**************************************************************************
	* ModeComboListenerTwo() : Constructor of the ModeComboListenerTwo object :
	**************************************************************************/
	ModeComboListenerTwo(TalbeVik ancestor) {
		this.owner = ancestor;
	}
	
	// data members
	final TalbeVik owner;
}
