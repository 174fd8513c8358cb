/*
 * Handles the checkbox that selects other processed frames. When it turns on, every row of
 * ExecutorHub.frameTable whose type (from column 1) matches frameTypes[4] gets its column 0 flag
 * set true and the label shows "all"; when it turns off, those flags go false and the label shows
 * "none". After the table changes, a new FrameQueue, registered as its own property change
 * listener, updates the selection using the state of selectAllOtherCalBox. If the table is null,
 * only the label changes.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * 
 * This ItemListener selects or deselects all other processed frames in the frame table
 * and updates the frame queue
 * 
 */
public class SelectAllListener implements ItemListener {

	final ExecutorHub frameLoader;
	public SelectAllListener(ExecutorHub frameLoader) {
		this.frameLoader = frameLoader;
	}
	
	public void itemStateChanged(ItemEvent e) {
		
		if (e.getStateChange() == ItemEvent.SELECTED) {
			TalbeVik.selectOthersLabel.setText("all");
			if (ExecutorHub.frameTable != null) {
				for (int i = 0; i < ExecutorHub.frameTable.length; i++) {
					// Rows of any other frame type keep their current flag.
					if (ExecutorHub.getFrameType(((String)ExecutorHub.frameTable[i][1]).toString()).equals(TalbeVik.frameTypes[4])) {
						ExecutorHub.frameTable[i][0] = new Boolean(true);
					}
				}
				// update the frame queue with the new selection
				boolean selectAllOtherCal = TalbeVik.selectAllOtherCalBox.isSelected();
				FrameQueue selectAllOthers = new FrameQueue();
				selectAllOthers.addPropertyChangeListener(selectAllOthers);
				// This runs after the loop so the queue reads the flags just written.
				selectAllOthers.updateSelection(false, false, null, selectAllOtherCal, false);
			}
		}
		else {
			TalbeVik.selectOthersLabel.setText("none");
			if (ExecutorHub.frameTable != null) {
				for (int i = 0; i < ExecutorHub.frameTable.length; i++) {
					if (ExecutorHub.getFrameType(((String)ExecutorHub.frameTable[i][1]).toString()).equals(TalbeVik.frameTypes[4])) {
						ExecutorHub.frameTable[i][0] = new Boolean(false);
					}
				}
				// update the frame queue with the new selection
				boolean selectAllOtherCal = TalbeVik.selectAllOtherCalBox.isSelected();
				FrameQueue selectAllOthers = new FrameQueue();
				selectAllOthers.addPropertyChangeListener(selectAllOthers);
				selectAllOthers.updateSelection(false, false, null, selectAllOtherCal, false);
			}
		}
	}
}
