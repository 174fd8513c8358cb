/*
 * Keeps the window layout in step with its geometry: every resize or move of the component this
 * handler is registered on calls TalbeVik.refreshLayout.
 */
package talbeVik;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/*******************************************************************************
* Implementation of the ComponentListener interface :
*******************************************************************************/
class ComponentChangeHandler extends ComponentAdapter {
	ComponentChangeHandler(AppLauncher ancestor) {
		this.owner = ancestor;
	}
	
	/**
	 * Shown and hidden events keep the empty bodies inherited from ComponentAdapter, so they
	 * trigger no refresh.
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		TalbeVik.refreshLayout();
	}
	
	@Override
	public void componentMoved(ComponentEvent e) {
		TalbeVik.refreshLayout();
	}
	
	final AppLauncher owner;
}
