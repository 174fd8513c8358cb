package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

class ExecutorHubTest {

	@Test
	void frameTypeIsTheLongestTypeTheLabelBeginsWith() {
		String[] t = TalbeVik.frameTypes;
		assertEquals(t[2], ExecutorHub.frameType(t[2] + " 3"));
		assertEquals(t[11], ExecutorHub.frameType(t[11] + " 3 STAR"));
		assertEquals(t[8], AppState.frameTypeOf(t[8] + " 1"));
		assertEquals(t[12], ExecutorHub.getFrameType(t[12] + " 1 MDF"));
		assertEquals(t[0], ExecutorHub.frameType(t[0] + " 12 STAR REG"));
	}

	@Test
	void nestedLockKeepsControlsLockedUntilTheOuterRestore() {
		boolean outer = AppState.updateControls(false, false, false, true, false);
		boolean inner = ExecutorHub.reenableFrame(false, false, false, true, false);
		assertTrue(outer);
		assertFalse(inner);
		ExecutorHub.reenableFrame(inner, false, false, true, false);
		assertFalse(AppState.prepareFrameTable(false, false, false, true, true), "inner restore must not unlock");
		AppState.updateControls(outer, false, false, true, false);
		assertTrue(AppState.updateControls(false, false, false, true, false));
		AppState.updateControls(true, false, false, true, false);
	}

	@Test
	void consoleReplacesTheLineWrittenLast() throws Exception {
		ProgressDialog console = new ProgressDialog(null, "t", null, true, true, null);
		console.appendMessage("first");
		console.writeLineAndGetStart("loading 1/3");
		console.sendToWorker("replaceLastLineOfConsoleString", 0, 0, "loading 3/3", null, 0, 0);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals("first" + System.lineSeparator() + "loading 3/3", console.getText());
		console.close();
	}
}
