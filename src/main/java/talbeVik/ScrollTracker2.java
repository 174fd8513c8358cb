/*
 * On a worker thread, pauses console updates the way a mouse press does, switches autoScroll on
 * when the vertical bar is at the bottom and off otherwise, and holds the pause for 500 ms before
 * clearing pending. An interrupt from a newer wheel event returns early, leaving pending set.
 */
package talbeVik;

import javax.swing.SwingWorker;

class ScrollTracker2 extends SwingWorker {
	final ConsoleWindow owner;

	ScrollTracker2(ConsoleWindow owner) {
		super();
		this.owner = owner;
	}

	protected double[] trackScroll() {
		owner.pending = true;
		owner.ready = true;
		// Check the scrolling...if at end auto-scroll, otherwise no
		// auto-scrolling!
		int maxScroll = owner.scrollPane.getVerticalScrollBar().getModel().getMaximum();
		int currentScroll = owner.scrollPane.getVerticalScrollBar().getModel().getExtent();
		// With maximum 1000 and extent 200 the bottom is 800; a value below 799 counts as scrolled
		// up, allowing one unit of slack.
		if (owner.scrollPane.getVerticalScrollBar().getValue() < (maxScroll - currentScroll) - 1) {
			if (owner.autoScroll == true) {
				owner.autoScroll = false;
			}
		} else {
			if (owner.autoScroll == false) {
				owner.autoScroll = true;
			}
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			return null;
		}
		owner.pending = false;
		return null;
	}// trackScroll

	@Override
	protected Object doInBackground() {
		return trackScroll();
	}// doInBackground

}// class ScrollTracker2
