/*
 * Updates the first group of controls when the user picks a mode in modeComboOne. The modes at
 * positions 2 and 3 of TalbeVik.modeNames disable subComboOne, fieldOneA and fieldOneB, and every
 * other mode enables them again. All of this state lives in static fields of TalbeVik.
 */
package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/***************************************************************************
* ModeComboListenerOne receives events from modeComboOne:
***************************************************************************/
class ModeComboListenerOne implements ActionListener {
	/**************************************************************************
	* method actionPerformed() : enables or disables the related controls
	* for the selected mode: 
	**************************************************************************/
	public void actionPerformed(ActionEvent e) {
		// The selected entry is read back by its index and cast, so the combo is expected to hold
		// String items.
		String mode = (String) TalbeVik.modeComboOne.getItemAt(TalbeVik.modeComboOne.getSelectedIndex());
		
		if (mode.equals(TalbeVik.modeNames[3]) || mode.equals(TalbeVik.modeNames[2])) {
			// Only the mode at position 2 also resets subComboOne to its first entry before
			// disabling it; position 3 keeps the earlier choice.
			if (mode.equals(TalbeVik.modeNames[2])) {
				TalbeVik.subComboOne.setSelectedIndex(0);
			}
			
			TalbeVik.subComboOne.setEnabled(false);
			TalbeVik.fieldOneA.setEnabled(false);
			TalbeVik.fieldOneB.setEnabled(false);
		}
		else {
			TalbeVik.subComboOne.setEnabled(true);
			TalbeVik.fieldOneA.setEnabled(true);
			TalbeVik.fieldOneB.setEnabled(true);
		}
	}
	
	/**************************************************************************
	* ModeComboListenerOne() : Constructor of the ModeComboListenerOne object :
	**************************************************************************/
	ModeComboListenerOne(TalbeVik ancestor) {
		this.owner = ancestor;
	}
	
	// data members
	final TalbeVik owner;
}
