/*
 * Updates the third group of controls when the user picks a mode in modeComboThree. The modes at
 * positions 2 and 3 of TalbeVik.modeNames disable subComboThree and the four fields fieldThreeA to
 * fieldThreeD, and every other mode enables them again. All of this state lives in static fields
 * of TalbeVik.
 */
package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*****************************************************************************
* ModeComboListenerThree receives events from modeComboThree:
******************************************************************************/
class ModeComboListenerThree implements ActionListener {
	/**************************************************************************
	* method actionPerformed() : enables or disables the related controls
	* for the selected mode: 
	**************************************************************************/
	public void actionPerformed(ActionEvent e) {
		// The selected entry is read back by its index and cast, so the combo is expected to hold
		// String items.
		String mode = (String) TalbeVik.modeComboThree.getItemAt(TalbeVik.modeComboThree.getSelectedIndex());
		
		if (mode.equals(TalbeVik.modeNames[3]) || mode.equals(TalbeVik.modeNames[2])) {
			// Only the mode at position 2 also resets subComboThree to its first entry before
			// disabling it; position 3 keeps the earlier choice.
			if (mode.equals(TalbeVik.modeNames[2])) {
				TalbeVik.subComboThree.setSelectedIndex(0);
			}
			
			TalbeVik.subComboThree.setEnabled(false);
			TalbeVik.fieldThreeA.setEnabled(false);
			TalbeVik.fieldThreeB.setEnabled(false);
			TalbeVik.fieldThreeC.setEnabled(false);
			TalbeVik.fieldThreeD.setEnabled(false);
		}
		else {
			TalbeVik.subComboThree.setEnabled(true);
			TalbeVik.fieldThreeA.setEnabled(true);
			TalbeVik.fieldThreeB.setEnabled(true);
			TalbeVik.fieldThreeC.setEnabled(true);
			TalbeVik.fieldThreeD.setEnabled(true);
		}
	}
	
	/**************************************************************************
	* ModeComboListenerThree() : Constructor of the ModeComboListenerThree object :
	**************************************************************************/
	ModeComboListenerThree(TalbeVik ancestor) {
		this.owner = ancestor;
	}
	
	// data members
	final TalbeVik owner;
}
