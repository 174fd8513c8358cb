/*
 * Pressing the mouse on the console sets the owner's pending and ready flags, pausing
 * ConsoleUpdater's editing; releasing clears pending so that it can resume.
 */
package talbeVik;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class MouseHandler implements MouseListener {

	final ConsoleWindow owner;

	MouseHandler(ConsoleWindow owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Ignore

	}

	@Override
	public void mousePressed(MouseEvent e) {
		owner.pending = true;
		owner.ready = true;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		owner.pending = false;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// Ignore

	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Ignore

	}

}// class MouseHandler
