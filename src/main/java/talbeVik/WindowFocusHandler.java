/*
 * Calls TalbeVik.refreshLayout whenever the window it is registered on gains or loses keyboard
 * focus, so both focus changes refresh the layout the same way.
 */
package talbeVik;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

/*******************************************************************************
* Implementation of the WindowFocusListener interface :
*******************************************************************************/
class WindowFocusHandler implements WindowFocusListener {
	WindowFocusHandler(AppLauncher ancestor) {
		this.owner = ancestor;
	}
	
	public void windowGainedFocus(WindowEvent e) {
		TalbeVik.refreshLayout();
	}
	
	public void windowLostFocus(WindowEvent e) {
		TalbeVik.refreshLayout();
	}

	final AppLauncher owner;
}
