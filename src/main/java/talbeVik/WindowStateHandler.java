/*
 * Calls TalbeVik.refreshLayout on every window state change, such as iconifying, maximizing or
 * restoring, whatever the old and new states are.
 */
package talbeVik;

import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

/*******************************************************************************
* Implementation of the WindowStateListener interface :
*******************************************************************************/
class WindowStateHandler implements WindowStateListener {
	WindowStateHandler(AppLauncher ancestor) {
		this.owner = ancestor;
	}
	
	public void windowStateChanged(WindowEvent e) {
		TalbeVik.refreshLayout();
	}

	final AppLauncher owner;
}
