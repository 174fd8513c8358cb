package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Step 5 from behind the licence check: "5) NORMALIZE" on lights of known level and scale. */
class NormalizationTest {

	@TempDir
	Path dir;

	static final int W = 16;

	/** A 16-bit WxW light: level + scale on a checkerboard of 2x2 cells (ImageNormalizerTest.z), shifted right by dx pixels. */
	static File light(Path dir, String name, int level, int scale, int dx) throws Exception {
		Object[] frame = ProjectionTaskTest.frame((x, y) -> level + scale * ImageNormalizerTest.z(x - dx, y), W, W);
		ExecutorHub.workingDir = dir.toString();
		return FitsFrameTest.save(frame, name, TalbeVik.frameTypes[0], "no", null, null, null, null);
	}

	/**
	 * What steps 3 and 4 leave for the loaded lights: star results, the " REG" marks and a registration that moves
	 * light k by shifts[k] pixels onto the first, the reference.
	 */
	static void analysedAndRegistered(int... shifts) {
		Object[][] rows = ExecutorHub.frameTable;
		Object[][] stars = new Object[rows.length][8];
		Object[][][] details = new Object[rows.length][1][16];
		for (int r = 0; r < rows.length; r++) {
			stars[r][0] = 50;
			stars[r][1] = 1.0f;
			stars[r][6] = true;
			stars[r][7] = rows[r][2];
			details[r][0][3] = rows[r][2];
			details[r][0][4] = true;
			details[r][0][12] = 1.0;
			details[r][0][14] = 50;
			int d = shifts.length > r ? shifts[r] : 0;
			details[r][0][8] = new Object[] { "projective", W, W, null, new double[][] { { 1, 0, -d }, { 0, 1, 0 }, { 0, 0, 1 } } };
			details[r][0][9] = new Object[] { "projective", W, W, null, new double[][] { { 1, 0, d }, { 0, 1, 0 }, { 0, 0, 1 } } };
			rows[r][1] = rows[r][1] + " REG";
		}
		ExecutorHub.starData = stars;
		ExecutorHub.details = details;
		ExecutorHub.referenceFile = (File) rows[0][2];
	}

	/** Waits until every light row's label holds the tag. */
	static void awaitTag(String tag) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && !(Arrays.stream(ExecutorHub.frameTable).allMatch(r -> ((String) r[1]).contains(tag))
				&& FrameQueue.finished && FrameQueue.pendingCount() == 0))
			Thread.sleep(50);
		for (Object[] r : ExecutorHub.frameTable) assertTrue(((String) r[1]).contains(tag), r[1] + " lacks" + tag);
	}

	static Raster loaded(File file, String mode) throws Exception {
		Object[][] tables = (Object[][]) ExecutorHub.analysis[0];
		int index = 0;
		while (tables[index][1] != file) index++;
		FrameInput input = Normalization.lightInput(file, new Object[][][] { tables }, index, mode, false, false, 0.0);
		input.execute();
		return ((BufferedImage) ((Object[]) input.get())[1]).getRaster();
	}

	@Test
	void normalizeButtonRegistersFirstThenEveryModeBringsTheLightsToTheReference() throws Exception {
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
		ExecutorHub.analysis = null;
		File[] files = { light(dir, "l0", 20000, 1000, 0), light(dir, "l1", 24000, 1500, 0), light(dir, "l2", 18000, 800, 0) };
		MasterBiasTest.load(files, TalbeVik.frameTypes[0]);
		// the lights are not registered yet: the step clicks "register", whose task (step 4) stands in here
		ActionListener registration = e -> {
			analysedAndRegistered();
			CalibrationFlags.finished = true;
		};
		ActionListener[] real = TalbeVik.registerButton.getActionListeners();
		for (ActionListener l : real) TalbeVik.registerButton.removeActionListener(l);
		TalbeVik.registerButton.addActionListener(registration);
		try {
			// on the event thread, as a click runs it
			SwingUtilities.invokeAndWait(() -> new NormalizationPanel().actionPerformed(new ActionEvent(TalbeVik.normalizeButton, 0, "fixNormalization")));
			awaitTag(" NORM");
		} finally {
			TalbeVik.registerButton.removeActionListener(registration);
			for (ActionListener l : real) TalbeVik.registerButton.addActionListener(l);
		}
		Raster reference = loaded((File) ExecutorHub.frameTable[0][2], TalbeVik.normalizationModes[0]);
		float[] ref = reference.getSamples(0, 0, W, W, 0, new float[W * W]);
		for (int k = 1; k < 3; k++) {
			File file = (File) ExecutorHub.frameTable[k][2];
			for (int m = 1; m < 5; m++) {
				float[] out = loaded(file, TalbeVik.normalizationModes[m]).getSamples(0, 0, W, W, 0, new float[W * W]);
				// every mode brings the light's location to the reference's
				assertEquals(StatsUtil.median(ref, true), StatsUtil.median(out, true), 1.0, TalbeVik.normalizationModes[m]);
				// with scaling, the light becomes the reference
				if (m == 3) for (int i = 0; i < out.length; i++) assertEquals(ref[i], out[i], 1.0, "pixel " + i);
			}
		}
		// the SNR in the normalization column, (level - 0) / (1.4826 scale)
		assertEquals("SNR " + TalbeVik.decimalFormat.format(24000 / 1500.0 / 1.4826), ExecutorHub.frameTable[1][7]);
	}
}
