/*
 * Tests the master flat made by the calibrate step. Synthetic flats of known level and fall-off
 * are written to FITS and loaded as flats; masterFlat sets the flat widgets on TalbeVik, calls
 * CalibrationSettings' listener and polls until the master's row is in the frame table. Each test
 * then reloads the master's file and compares every pixel with the level times the fall-off. The
 * cases are mono flats of three levels, three-band flats, and a fitted model of an off-centre
 * fall-off.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;
import java.util.function.DoubleBinaryOperator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Step 2 from behind the licence check: the "2) CALIBRATE" button makes the checked flats one normalised master flat. */
class MasterFlatTest
{
	@TempDir
	Path dir;

	/** Light falls off by 30% from the centre to the corners of the 64x48 frame. */
	private static double vignetting(double x, double y)
	{
		// The value is 1 at the centre (32, 24) and 0.7 at the corner (0, 0), where the squared
		// distance 1024 + 576 = 1600 cancels the divisor.
		return 1.0 - 0.3 * ((x - 32) * (x - 32) + (y - 24) * (y - 24)) / 1600.0;
	}

	/** Off-centre fall-off of a 512x384 frame, not a plain Gaussian: exp(-0.4 r^2 - 0.3 r^4), r in half diagonals from (300, 170). */
	private static double offCentre(double x, double y)
	{
		// 320 is half the diagonal of 512x384 (640 / 2); at r = 1 the value is exp(-0.7), about
		// 0.5.
		double r2 = ((x - 300) * (x - 300) + (y - 170) * (y - 170)) / (320.0 * 320.0);
		return Math.exp(-0.4 * r2 - 0.3 * r2 * r2);
	}

	/** A 16-bit flat of the given level and fall-off, written by the program's FITS saver. */
	static File flat(String name, int level, int w, int h, DoubleBinaryOperator falloff) throws Exception
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		// Values are rounded to whole counts and stay within level, since both fall-offs used here
		// peak at 1.
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.getRaster().setSample(x, y, 0, Math.round(level * falloff.applyAsDouble(x, y)));
		Object[] frame = new Object[50];
		frame[1] = image;
		// The gain 139.0, instrument CAM1 and exposure 2.5 passed here show up in the master's
		// name, checked below as ISO_gain_139.0, exp_2.5s and CAM1.
		GeneralImageSaver saver = new GeneralImageSaver("FITS", 0, null, null, name, false, frame, TalbeVik.frameTypes[1], "no", "",
				null, 139.0, "CAM1", 2.5, null, null, null, null, null, (double[][]) null, false, true, null, null, null, null,
				(double[][]) null, null, null, null);
		saver.execute();
		// get waits for the saver to finish and returns the written file.
		return (File) saver.get();
	}

	@BeforeEach
	void emptyTable()
	{
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
	}

	/** Loads the flats, clicks "2) CALIBRATE" with the flat blur and normalisation given and returns the master flat's row. */
	static Object[] masterFlat(File[] flats, String blur, String normalization) throws Exception
	{
		MasterBiasTest.load(flats, TalbeVik.frameTypes[1]);
		// The 60 s deadline is set before the click, so it also covers the calibration itself.
		long end = System.currentTimeMillis() + 60000;

		TalbeVik.modeComboThree.setSelectedItem(TalbeVik.integrationModes[0]);
		TalbeVik.subComboThree.setSelectedItem(TalbeVik.noiseMethods[0]);
		TalbeVik.flatBlurMethodComboBox.setSelectedItem(blur);
		TalbeVik.flatNormalizationMethodComboBox.setSelectedItem(normalization);
		new CalibrationSettings().actionPerformed(new ActionEvent(TalbeVik.calibrateButton, 0, null));
		// Waits for the master's row and for FrameQueue to be finished with nothing pending, so
		// the row read below belongs to the finished table.
		while ((MasterBiasTest.row(TalbeVik.frameTypes[7]) == null || !FrameQueue.finished || FrameQueue.pendingCount() != 0)
				&& System.currentTimeMillis() < end)
			Thread.sleep(50);

		Object[] master = MasterBiasTest.row(TalbeVik.frameTypes[7]);
		assertNotNull(master, "no master flat in the frame table");
		assertTrue(CalibrationSettings.flatTaskFinished);
		return master;
	}

	@Test
	void flatsOfThreeLevelsGiveTheirMultiplicativelyNormalisedMean() throws Exception
	{
		File[] flats = { flat("f1", 10000, 64, 48, MasterFlatTest::vignetting), flat("f2", 20000, 64, 48, MasterFlatTest::vignetting),
				flat("f3", 12000, 64, 48, MasterFlatTest::vignetting) };
		File file = (File) masterFlat(flats, TalbeVik.blurMethods[0], TalbeVik.normalizationModes[2])[2];
		// The master is written to the working directory that emptyTable sets.
		assertEquals(dir.toFile(), file.getParentFile());
		assertTrue(file.getName().startsWith("MF-ISO_gain_139.0-exp_2.5s-3subs-CAM1-64x48-noRej-"), file.getName());
		Object[] back = FitsFrameTest.load(file, TalbeVik.frameTypes[7]);
		Raster r = ((BufferedImage) back[1]).getRaster();
		// each flat scaled to the median level (12000) before averaging; a plain mean would be 14000
		for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) assertEquals(12000 * vignetting(x, y), r.getSample(x, y, 0), 1.0);
		assertEquals(3, back[33]);
	}

	@Test
	void rgbFlatsAreNormalisedInEveryBand() throws Exception
	{
		double[] band = { 1.0, 0.8, 0.6 };
		File[] flats = new File[3];
		int[] levels = { 10000, 20000, 12000 };
		for (int f = 0; f < 3; f++) {
			// Three interleaved USHORT bands, each the flat level times a band factor of 1.0, 0.8
			// or 0.6 times the vignetting.
			java.awt.image.WritableRaster raster = java.awt.image.Raster.createInterleavedRaster(java.awt.image.DataBuffer.TYPE_USHORT, 64, 48, 3, null);
			for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) for (int b = 0; b < 3; b++)
				raster.setSample(x, y, b, Math.round(levels[f] * band[b] * vignetting(x, y)));
			Object[] frame = new Object[50];
			frame[1] = new BufferedImage(new java.awt.image.ComponentColorModel(java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_sRGB),
					false, false, java.awt.Transparency.OPAQUE, java.awt.image.DataBuffer.TYPE_USHORT), raster, false, null);
			// Saved through FitsFrameTest.save, unlike the mono flats written by flat.
			flats[f] = FitsFrameTest.save(frame, "rgb" + f, TalbeVik.frameTypes[1], "no", null, null, null, null);
		}
		File file = (File) masterFlat(flats, TalbeVik.blurMethods[0], TalbeVik.normalizationModes[2])[2];
		Raster r = ((BufferedImage) FitsFrameTest.load(file, TalbeVik.frameTypes[7])[1]).getRaster();
		for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) for (int b = 0; b < 3; b++)
			assertEquals(12000 * band[b] * vignetting(x, y), r.getSample(x, y, b), 1.5, x + "," + y + " band " + b);
	}

	@Test
	void vignettingModelFollowsAnOffCentreFallOff() throws Exception
	{
		File[] flats = { flat("v1", 10000, 512, 384, MasterFlatTest::offCentre), flat("v2", 10000, 512, 384, MasterFlatTest::offCentre),
				flat("v3", 10000, 512, 384, MasterFlatTest::offCentre) };
		// Three flats of equal level, so only the fitted fall-off shapes the result; the name must
		// mark the artificial-flat path.
		File file = (File) masterFlat(flats, TalbeVik.blurMethods[6], TalbeVik.normalizationModes[0])[2];
		assertTrue(file.getName().contains("-artificialFlat-"), file.getName());
		Raster r = ((BufferedImage) FitsFrameTest.load(file, TalbeVik.frameTypes[7])[1]).getRaster();
		// the saved master is the fitted model (artificial-flat path): within 0.5% of the fall-off everywhere
		for (int y = 0; y < 384; y++) for (int x = 0; x < 512; x++) assertEquals(10000 * offCentre(x, y), r.getSample(x, y, 0), 50.0, x + "," + y);
	}
}
