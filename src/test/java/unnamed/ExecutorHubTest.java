/*
 * Checks that ExecutorHub.frameType returns the frame type a label starts with, and that locks on
 * the controls nest so only the outermost restore unlocks them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

class ExecutorHubTest {

	@Test
	void frameTypeIsTheLongestTypeTheLabelBeginsWith() {
		String[] t = TalbeVik.frameTypes;
		assertEquals(t[11], ExecutorHub.frameType(t[11] + " 3 STAR"));
		assertEquals(t[12], ExecutorHub.frameType(t[12] + " 1 MDF"));
	}

	@Test
	void nestedLockKeepsControlsLockedUntilTheOuterRestore() {
		// Called with false, the call that finds the controls free returns true and a nested call
		// returns false; passing that result back unlocks only when it is true.
		boolean outer = AppState.updateControls(false, false, false, true, false);
		boolean inner = ExecutorHub.reenableFrame(false, false, false, true, false);
		assertTrue(outer);
		assertFalse(inner);
		ExecutorHub.reenableFrame(inner, false, false, true, false);
		assertFalse(AppState.prepareFrameTable(false, false, false, true, true), "inner restore must not unlock");
		AppState.updateControls(outer, false, false, true, false);
		assertTrue(AppState.updateControls(false, false, false, true, false));
		// Releases the lock taken on the line before, so the controls end the test unlocked.
		AppState.updateControls(true, false, false, true, false);
	}
}
