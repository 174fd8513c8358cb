package talbeVik;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Ticking a mode box of the load tab turns its mode on, as OK in the open question does. */
class MultiModeBoxTest {

	@Test
	void tickingTheBoxesTurnsMultiChannelAndMultiSessionModeOn() throws Exception {
		// the listeners the window attaches when it is built
		if (TalbeVik.multiChannelBox.getActionListeners().length == 0) TalbeVik.attachStepListeners();
		TalbeVik.multiChannelBox.setSelected(false);
		TalbeVik.multiSessionBox.setSelected(false);
		TalbeVik.channelsSplit = TalbeVik.sessionsSplit = false;

		SwingUtilities.invokeAndWait(TalbeVik.multiChannelBox::doClick);
		assertTrue(TalbeVik.channelsSplit);
		assertFalse(TalbeVik.sessionsSplit);
		SwingUtilities.invokeAndWait(TalbeVik.multiSessionBox::doClick);
		assertTrue(TalbeVik.sessionsSplit);
		// the other tests run with both modes off
		TalbeVik.multiChannelBox.setSelected(false);
		TalbeVik.multiSessionBox.setSelected(false);
		TalbeVik.channelsSplit = TalbeVik.sessionsSplit = false;
	}
}
