/*
 * Runs the integration step end to end on lights built from the known function sky, so each
 * stacked pixel can be checked against sky(x, y). Each test writes lights, loads them through
 * MasterBiasTest.load, fakes analysis and registration with
 * NormalizationTest.analysedAndRegistered, sets the static integration widgets on TalbeVik, then
 * calls integrate. integrate fires the button's listener and polls until the stack's row is in the
 * frame table. The widgets and ExecutorHub fields outlive a test, so each test clears them first
 * and defaults puts the rejection, kappa and slider widgets back afterwards.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Step 6 from behind the licence check: "6) INTEGRATE" on registered lights. */
class IntegrationTest {

	@TempDir
	Path dir;

	static final int W = NormalizationTest.W;

	/** The sky: a pattern and a star at (8, 8). */
	static int sky(int x, int y) {
		// Base 1000 plus 100 times (7x + 3y) mod 5, so 1000..1400, plus 5000 in the 3x3 box around
		// (8, 8): (0, 0) gives 1000, and (8, 8) gives 1000 + 0 + 5000 = 6000. floorMod keeps the
		// step in 0..4 when a shift makes x negative.
		return 1000 + 100 * Math.floorMod(7 * x + 3 * y, 5) + (Math.abs(x - 8) <= 1 && Math.abs(y - 8) <= 1 ? 5000 : 0);
	}

	/** The sky moved right by dx pixels, with a satellite trail along row 4 when trail is set. */
	private File light(String name, int dx, boolean trail) throws Exception {
		// Pixel x of a light holds reference pixel x - dx, so a light registered back by dx lines
		// up with the reference. The trail overwrites all of row 4 at 30000, far above any sky
		// value.
		Object[] frame = ProjectionTaskTest.frame((x, y) -> trail && y == 4 ? 30000 : sky(x - dx, y), W, W);
		return FitsFrameTest.save(frame, name, TalbeVik.frameTypes[0], "no", null, null, null, null);
	}

	@AfterEach
	void defaults() {
		TalbeVik.rejectionFilterComboBox.setSelectedIndex(0);
		TalbeVik.kappaLowField.setText("3.0");
		TalbeVik.kappaHighField.setText("3.0");
		ExecutorHub.frameTable = null;
		TalbeVik.integrationPercent.setValue(100);
	}

	/** Clicks "6) INTEGRATE" and returns the stack's row once it is in the frame table. */
	private static Object[] integrate() throws Exception {
		new IntegrationSettings().actionPerformed(new ActionEvent(TalbeVik.integrateButton, 0, null));
		// Integration runs in the background, so this polls every 50 ms for up to 60 s. It needs
		// both the stack row and FrameQueue.finished, and a timeout falls through to the assertion
		// below.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && !(MasterBiasTest.row(TalbeVik.frameTypes[15]) != null && FrameQueue.finished))
			Thread.sleep(50);
		Object[] row = MasterBiasTest.row(TalbeVik.frameTypes[15]);
		assertTrue(row != null, "the integration is not in the frame table");
		return row;
	}

	@Test
	void integrateButtonStacksTheRegisteredLightsOntoTheReferenceAndRejectsTheTrail() throws Exception {
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
		ExecutorHub.analysis = null;
		ExecutorHub.integrationTable = null;
		File[] files = new File[6];
		// Light k is shifted by k pixels; only light 2 carries the trail, so each row-4 pixel has
		// one outlier among six values.
		for (int k = 0; k < 6; k++) files[k] = light("l" + k, k, k == 2);
		MasterBiasTest.load(files, TalbeVik.frameTypes[0]);
		// Shifts 0..5 match each light's dx, so registration maps every light back onto light 0,
		// the reference.
		NormalizationTest.analysedAndRegistered(0, 1, 2, 3, 4, 5);
		TalbeVik.integrationModeComboBox.setSelectedItem(TalbeVik.integrationModes[0]);
		TalbeVik.rejectionFilterComboBox.setSelectedItem(TalbeVik.rejectionFilters[3]);
		TalbeVik.kappaLowField.setText("2.0");
		TalbeVik.kappaHighField.setText("2.0");
		TalbeVik.rejectionMapBox.setSelected(false);
		Object[] row = integrate();
		assertEquals("Integration-6subs-MKSC_2.0_2.0-avg.fits", ((File) row[2]).getName());
		// The checked columns stop at W - 5 because light 5, shifted by 5, leaves the last five
		// reference columns uncovered.
		Raster stack = ((BufferedImage) FitsFrameTest.load((File) row[2], TalbeVik.frameTypes[15])[1]).getRaster();
		// where every light covers the reference, the stack is the sky (the lights' float output, 0..1)
		for (int y = 0; y < W; y++)
			for (int x = 0; x < W - 5; x++)
				assertEquals(sky(x, y), stack.getSampleFloat(x, y, 0) * 65535, 0.5, "pixel " + x + ", " + y);
	}

	/** Lights of 64-bit float samples (a TIFF's) that differ in level: their average is the sky. */
	@Test
	void lightsOf64BitFloatSamplesAreStacked() throws Exception {
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
		ExecutorHub.analysis = null;
		ExecutorHub.integrationTable = null;
		java.awt.image.ComponentColorModel model = new java.awt.image.ComponentColorModel(
				java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY), false, false, 1, java.awt.image.DataBuffer.TYPE_DOUBLE);
		File[] files = new File[3];
		for (int k = 0; k < 3; k++) {
			java.awt.image.WritableRaster raster = model.createCompatibleWritableRaster(W, W);
			// Offsets -100, 0 and +100 for k = 0, 1, 2 cancel in the mean: at (0, 0) the lights
			// hold 900, 1000 and 1100, which average to 1000, each stored as a fraction of 65535.
			for (int y = 0; y < W; y++) for (int x = 0; x < W; x++) raster.setSample(x, y, 0, (sky(x, y) + 100 * (k - 1)) / 65535.0);
			files[k] = new File(dir.toFile(), "d" + k + ".tif");
			javax.imageio.ImageIO.write(new BufferedImage(model, raster, false, null), "tiff", files[k]);
		}
		MasterBiasTest.load(files, TalbeVik.frameTypes[0]);
		NormalizationTest.analysedAndRegistered();
		TalbeVik.integrationModeComboBox.setSelectedItem(TalbeVik.integrationModes[0]);
		TalbeVik.rejectionMapBox.setSelected(false);
		Raster stack = ((BufferedImage) FitsFrameTest.load((File) integrate()[2], TalbeVik.frameTypes[15])[1]).getRaster();
		for (int y = 0; y < W; y++)
			for (int x = 0; x < W; x++)
				assertEquals(sky(x, y), stack.getSampleFloat(x, y, 0) * 65535, 0.5, "pixel " + x + ", " + y);
	}

	@Test
	void theSliderChoosesTheShareOfLightsAndEqualWeightsGiveTheWeightAndNormalizationMaps() throws Exception {
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
		ExecutorHub.analysis = null;
		ExecutorHub.integrationTable = null;
		File[] files = new File[7];
		for (int k = 0; k < 7; k++) files[k] = light("e" + k, 0, false);
		MasterBiasTest.load(files, TalbeVik.frameTypes[0]);
		NormalizationTest.analysedAndRegistered();
		// the slider's listener, which the window attaches when it is built
		if (TalbeVik.integrateButton.getActionListeners().length == 0) TalbeVik.attachStepListeners();
		// 43 percent of seven lights is 3.01, and the name check below expects 3 subs.
		TalbeVik.integrationPercent.setValue(43);
		// awaitTag also waits for FrameQueue to finish and drain, so work queued by the slider's
		// listener ends before the settings below are made.
		NormalizationTest.awaitTag(" REG");
		TalbeVik.integrationWeightComboBox.setSelectedItem(TalbeVik.integrationWeightModes[0]);
		for (javax.swing.JCheckBox map : new javax.swing.JCheckBox[] { TalbeVik.rejectionMapBox, TalbeVik.weightMapBox, TalbeVik.normalizationMapBox })
			map.setSelected(true);
		try {
			// the maps are saved before the stack is loaded into the table
			String name = ((File) integrate()[2]).getName().replace(".fits", "");
			assertTrue(name.startsWith("Integration-3subs-"), name);
			for (String map : new String[] { "rm", "wm", "nm" })
				assertTrue(new File(dir.toFile(), name + "-" + map + ".fits").exists(), map);
		} finally {
			TalbeVik.weightMapBox.setSelected(false);
			TalbeVik.normalizationMapBox.setSelected(false);
		}
	}
}
