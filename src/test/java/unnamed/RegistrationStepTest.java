/*
 * Generates 256x256 FITS lights of a random star field, each seen through its own shift and
 * rotation. The tests load them, click calibrate and register with a chosen mode and model, then
 * check each row's stored 3x3 model against the known geometry. One test instead clicks integrate
 * on unregistered lights and measures star heights in the stack. All state lives in static fields
 * of TalbeVik and ExecutorHub: the table is emptied before each test, and the mode and model boxes
 * are reset after it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Steps 4 and 6 from behind the licence check, started without the steps before them, on lights of known shift and rotation. */
class RegistrationStepTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void emptyTableAndWorkingDirectory()
	{
		// The same empty table and working directory as in MasterBiasTest.
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
		// the listeners the window attaches when it is built: each step clicks the one before it
		if (TalbeVik.integrateButton.getActionListeners().length == 0) TalbeVik.attachStepListeners();
	}

	@AfterEach
	void normalProjective()
	{
		// The boxes are static, so both go back to index 0 for the tests that follow.
		TalbeVik.registrationModeBox.setSelectedIndex(0);
		TalbeVik.registrationModelBox.setSelectedIndex(0);
	}

	/** Where star position (x, y) of the sky lies in a frame turned by deg about (128, 128) and shifted by (dx, dy). */
	private static double[] place(double x, double y, double[] view)
	{
		// Rotates about (128, 128) and then shifts; a view of {dx, dy, 0} gives (x + dx, y + dy).
		double a = Math.toRadians(view[2]), c = Math.cos(a), s = Math.sin(a);
		return new double[] { c * (x - 128) - s * (y - 128) + 128 + view[0], s * (x - 128) + c * (y - 128) + 128 + view[1] };
	}

	/** A 16-bit 256x256 FITS light of the stars (FWHM 3.5) of a sky of the given seed and size, seen through view {dx, dy, deg}. */
	private File light(String name, long seed, int sky, int count, double[] view) throws Exception
	{
		// The field seed fixes the stars, so lights with the same seed show the same sky. The
		// noise seed comes from the name, so each light has different but repeatable noise.
		Random field = new Random(seed), noise = new Random(name.hashCode());
		double[][] stars = new double[count][];
		for (int k = 0; k < stars.length; k++) {
			// Positions are drawn over a sky of the given size and can fall outside the 256-pixel
			// frame.
			double[] p = place(field.nextDouble() * sky, field.nextDouble() * sky, view);
			// Star heights lie between 1500 and 7500.
			stars[k] = new double[] { p[0], p[1], 1500 + 6000 * field.nextDouble() };
		}
		// s2 is 2 sigma squared, with sigma = FWHM / 2.35482, about 1.49, so s2 is about 4.42.
		double s2 = 2 * Math.pow(3.5 / 2.35482, 2);
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 256; x++) {
				// A background of 1000 with Gaussian noise of sigma 10.
				double v = 1000 + 10 * noise.nextGaussian();
				for (double[] s : stars)
					v += s[2] * Math.exp(-((s[0] - x) * (s[0] - x) + (s[1] - y) * (s[1] - y)) / s2);
				// Values are clipped at 65535 before rounding into the 16-bit sample.
				image.getRaster().setSample(x, y, 0, (int) Math.round(Math.min(v, 65535)));
			}
		Object[] frame = new Object[50];
		frame[1] = image;
		return FitsFrameTest.save(frame, dir.resolve(name.replace(".fits", "")).toString(), TalbeVik.frameTypes[0], "no", null, null, null, null);
	}

	/**
	 * Loads the lights, clicks 2) CALIBRATE and, with the given registration mode and model,
	 * 4) REGISTER, which analyses the stars first; waits for the table's rebuild and returns whether
	 * a warning was shown.
	 */
	private static boolean register(File[] lights, int mode, int model) throws Exception
	{
		MasterBiasTest.load(lights, TalbeVik.frameTypes[0]);
		// Calibration is started before the registration step.
		new CalibrationSettings().actionPerformed(new ActionEvent(TalbeVik.calibrateButton, 0, null));

		TalbeVik.registrationModeBox.setSelectedIndex(mode);
		TalbeVik.registrationModelBox.setSelectedIndex(model);
		new CalibrationFlags().actionPerformed(new ActionEvent(TalbeVik.registerButton, 0, null));
		long end = System.currentTimeMillis() + 120000;
		boolean warned = false;
		// Waits up to 120 s for the step and the queue to finish. Each pass closes warning dialogs
		// and records whether any appeared.
		while (!(CalibrationFlags.finished && FrameQueue.finished && FrameQueue.pendingCount() == 0) && System.currentTimeMillis() < end) {
			warned |= StarAnalysisStepTest.closeWarnings();
			Thread.sleep(100);
		}
		assertTrue(CalibrationFlags.finished, "the registration did not end");
		return warned;
	}

	/** Each light's row is marked " REG" and its model maps the sky points it sees to where the reference sees them. */
	private static void assertRegistered(File[] lights, double[][] views, double[][] skyPoints, double tolerance)
	{
		// The reference's index among the lights, used to place the expected points.
		int reference = Arrays.asList(lights).indexOf(ExecutorHub.referenceFile);
		for (int k = 0; k < ExecutorHub.frameTable.length; k++) {
			Object[] row = ExecutorHub.frameTable[k];
			int i = Arrays.asList(lights).indexOf(row[2]);
			// A light beyond the views, here the light of another field, is not checked.
			if (i >= views.length) continue;
			assertTrue(((String) row[1]).contains(" REG"), (String) row[1]);
			// The model is the 3x3 matrix in slot 4 of the record in details[k][0][8].
			double[][] h = (double[][]) ((Object[]) ExecutorHub.details[k][0][8])[4];
			for (double[] q : skyPoints) {
				// p is where this light sees the sky point and expected is where the reference
				// sees it; the model must carry p to expected.
				double[] p = place(q[0], q[1], views[i]), expected = place(q[0], q[1], views[reference]), mapped = new double[2];
				MatrixMath.multiplyVector(h, p, mapped);
				assertEquals(expected[0], mapped[0], tolerance, row[2] + " x");
				assertEquals(expected[1], mapped[1], tolerance, row[2] + " y");
			}
		}
	}

	@Test
	void registerButtonRecoversShiftAndRotationOfEachLightAndFailsALightOfAnotherField() throws Exception
	{
		// The first view is the unmoved field. The extra light uses seed 12, so its stars belong
		// to another sky.
		double[][] views = { { 0, 0, 0 }, { 12.3, -7.6, 1.5 }, { -20.2, 15.1, -2.0 }, { 30.4, 22.7, 0.5 } };
		File[] lights = new File[views.length + 1];
		for (int i = 0; i < views.length; i++) lights[i] = light("l" + i + ".fits", 11, 256, 40, views[i]);
		lights[views.length] = light("other.fits", 12, 256, 30, views[0]);

		// A warning is expected because the light of the other field fails.
		assertTrue(register(lights, 0, 0), "no warning of the failed light");
		assertRegistered(lights, views, new double[][] { { 60, 60 }, { 200, 80 }, { 128, 190 } }, 0.3);
		for (Object[] row : ExecutorHub.frameTable)
			if (lights[views.length].equals(row[2])) assertEquals("registration failed", row[11]);
	}

	@Test
	void theCalibratedProjectiveModelTakesItsCamerasFromTheMultipleViewCalibration() throws Exception
	{
		double[][] views = { { 0, 0, 0 }, { 9.5, -6.2, 1.0 }, { -14.8, 11.3, -1.5 } };
		File[] lights = new File[views.length];
		for (int i = 0; i < views.length; i++) lights[i] = light("c" + i + ".fits", 21, 256, 40, views[i]);
		// Distortion correction is switched off before model 1 is used.
		TalbeVik.distortionCorrectionBox.setSelected(false);

		assertFalse(register(lights, 0, 1));
		assertRegistered(lights, views, new double[][] { { 80, 80 }, { 170, 100 }, { 128, 170 } }, 0.3);
		// Slot 0 of the record names the model.
		assertTrue(((String) ((Object[]) ExecutorHub.details[0][0][8])[0]).startsWith("calibratedProjective"));
	}

	@Test
	void mosaicModeLinksFourOverlappingFields() throws Exception
	{
		// A sky of 376 = 256 + 120 with shifts of -120 lets the four frames overlap pairwise, and
		// 120 stars keep enough in each overlap.
		double[][] views = { { 0, 0, 0 }, { -120, 0, 0.5 }, { 0, -120, -0.5 }, { -120, -120, 1.0 } };
		File[] lights = new File[views.length];
		for (int i = 0; i < views.length; i++) lights[i] = light("m" + i + ".fits", 31, 376, 120, views[i]);

		assertFalse(register(lights, 1, 0));
		assertRegistered(lights, views, new double[][] { { 130, 130 }, { 240, 140 }, { 150, 240 } }, 0.3);
		// Slot 14 of each record holds the registration mode used.
		for (Object[][] record : ExecutorHub.details) assertEquals(TalbeVik.registrationModes[1], ((Object[]) record[0][8])[14]);
	}

	@Test
	void integrateButtonRegistersUnregisteredLightsFirstAndStacksTheirStarsOnTheReferencePositions() throws Exception
	{
		double[][] views = { { 0, 0, 0 }, { 12.3, -7.6, 1.5 }, { -20.2, 15.1, -2.0 } };
		File[] lights = new File[views.length];
		for (int i = 0; i < views.length; i++) lights[i] = light("s" + i + ".fits", 41, 256, 40, views[i]);
		MasterBiasTest.load(lights, TalbeVik.frameTypes[0]);
		// The integration table is cleared, so the click starts from none.
		ExecutorHub.integrationTable = null;
		new IntegrationSettings().actionPerformed(new ActionEvent(TalbeVik.integrateButton, 0, null));
		long end = System.currentTimeMillis() + 120000;
		// Waits until a row of frame type 15 appears and the queue is finished, or 120 s pass.
		while (!(MasterBiasTest.row(TalbeVik.frameTypes[15]) != null && FrameQueue.finished) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		Raster stack = ((BufferedImage) FitsFrameTest.load((File) MasterBiasTest.row(TalbeVik.frameTypes[15])[2], TalbeVik.frameTypes[15])[1]).getRaster();
		// the stars above the background, at their places in the reference: about their height in one light
		double[] view = views[Arrays.asList(lights).indexOf(ExecutorHub.referenceFile)];
		// The same seed replays the field in the order light drew it (x, y, then height), so each
		// height stays paired with its star.
		Random field = new Random(41);
		double height = 0, stacked = 0;
		for (int k = 0; k < 40; k++) {
			double[] p = place(field.nextDouble() * 256, field.nextDouble() * 256, view);
			double h = 1500 + 6000 * field.nextDouble();
			// Stars within 30 pixels of the border are skipped.
			if (p[0] < 30 || p[0] > 226 || p[1] < 30 || p[1] > 226) continue;
			height += h;
			// The float sample is scaled back to 16-bit units, and the background of 1000 is taken
			// off.
			stacked += stack.getSampleFloat((int) Math.round(p[0]), (int) Math.round(p[1]), 0) * 65535 - 1000;
		}
		// The summed stacked peaks must reach 70 % of the summed true heights.
		assertTrue(stacked > 0.7 * height, stacked + " of " + height);
	}
}
