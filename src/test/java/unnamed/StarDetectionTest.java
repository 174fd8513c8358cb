/*
 * Fires the "detect stars" button handler on a table holding one loaded FITS frame and checks what
 * it reports. The selection and StarDetectionAction run on the event thread. Because results
 * arrive after actionPerformed returns, the first test polls for the star map file and the status
 * text, then parses the per-star rows. The second waits for the failure dialog of a starless
 * frame.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** One frame's star detection from the "detect stars in selected frame" button. */
class StarDetectionTest {

	@TempDir
	Path dir;

	@Test
	void detectButtonListsTheStarsOfTheSelectedFrameAndSavesItsStarMap() throws Exception {
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
		File field = FitsFrameTest.save(StarAnalysisTaskTest.starField(20, 4.0, 1), "field", TalbeVik.frameTypes[0], "no", null, null, null, null);
		MasterBiasTest.load(new File[] { field }, TalbeVik.frameTypes[0]);
		// Cleared so that the wait below can only end on text written by this detection.
		ExecutorHub.statusText.setText("");
		// invokeAndWait returns as soon as actionPerformed returns, not when detection finishes.
		SwingUtilities.invokeAndWait(() -> {
			ExecutorHub.table.setRowSelectionInterval(0, 0);
			new StarDetectionAction().actionPerformed(new ActionEvent(TalbeVik.detectStarsButton, 0, null));
		});
		File map = new File(dir.toFile(), "starmap-field.fits.tif");
		long end = System.currentTimeMillis() + 60000;
		// Waits for both the map file and the status text, giving up after 60 seconds so that a
		// hang fails the asserts instead of blocking.
		while ((!map.exists() || ExecutorHub.statusText.getText().isEmpty()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(map.exists());
		String[] lines = ExecutorHub.statusText.getText().split("\\R");
		// starField placed 20 stars of FWHM 4.0 on a 5 by 4 grid.
		assertEquals("Number of stars: 20", lines[0]);
		// FWHM-x and FWHM-y of every star, after the 11 values before them
		for (int i = 2; i < 22; i++) {
			// Trimmed first so that leading padding gives no empty first token.
			String[] v = lines[i].trim().split("\\s+");
			assertEquals(4.0, Double.parseDouble(v[11]), 0.1);
			assertEquals(4.0, Double.parseDouble(v[12]), 0.1);
		}
	}

	@Test
	void aFrameWithoutStarsIsReportedInADialogOnTheEventThread() throws Exception {
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
		// Every pixel is 1000 with no noise, so there is nothing to detect.
		File blank = FitsFrameTest.save(ProjectionTaskTest.frame((x, y) -> 1000, 64, 64), "blank", TalbeVik.frameTypes[0], "no", null, null, null, null);
		MasterBiasTest.load(new File[] { blank }, TalbeVik.frameTypes[0]);
		SwingUtilities.invokeAndWait(() -> {
			ExecutorHub.table.setRowSelectionInterval(0, 0);
			new StarDetectionAction().actionPerformed(new ActionEvent(TalbeVik.detectStarsButton, 0, null));
		});
		// A one-element array lets the lambda store its result.
		String[] shownBy = new String[1];
		ImageSaveTest.answer("Star detection failed", w -> {
			shownBy[0] = ImageSaveTest.dialogThread();
			w.dispose();
		});
		// The thread name is passed as the message so that a failure shows where the dialog
		// appeared.
		assertTrue(shownBy[0].startsWith("AWT-EventQueue"), shownBy[0]);
	}
}
