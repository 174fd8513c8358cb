/*
 * Each wheel movement cancels, with interruption, any unfinished scroll tracker and starts a new
 * ScrollTracker2 for the console.
 */
package talbeVik;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class MouseWheelHandler implements MouseWheelListener {
	final ConsoleWindow owner;

	MouseWheelHandler(ConsoleWindow owner) {
		this.owner = owner;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (owner.task != null) {
			if (!owner.task.isDone()) {
				owner.task.cancel(true);
			}
			owner.task = null;
		}
		owner.task = new ScrollTracker2(owner);
		owner.task.execute();
	}// mouseWheelMoved
}// class MouseWheelHandler
