/*
 * Runs the calibration step that builds the bad pixel map through the main window's own action.
 * Synthetic 16-bit FITS darks, flats and lights are saved and loaded into the shared frame table,
 * the dark and flat type boxes are set, and CalibrationSettings is fired as if the calibrate
 * button were pressed. badPixelMap then polls static flags of CalibrationSettings, FrameQueue and
 * ExecutorHub until the map row appears. assertMap reads the saved map back, expecting 127 for
 * good pixels, 255 for hot and 0 for cold. The combo boxes are static and outlive each test, so
 * setup clears the table and teardown puts every box back to its first entry.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Step 2 from behind the licence check: hot pixels from the darks and cold pixels from the flats make the bad pixel map. */
class BadPixelMapStepTest
{
	/**
	 * A fresh directory per test, handed to the table reset so frames and masters of one test
	 * never reach the next.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void emptyTable()
	{
		MasterBiasTest.emptyTableAndWorkingDirectory(dir);
	}

	@AfterEach
	void mastersOnly()
	{
		// The boxes are static fields of TalbeVik, so without this reset a test would start with
		// the previous test's dark, flat and integration choices.
		TalbeVik.darkTypeComboBox.setSelectedIndex(0);
		TalbeVik.flatTypeComboBox.setSelectedIndex(0);
		for (javax.swing.JComboBox<String> c : java.util.List.of(TalbeVik.modeComboTwo, TalbeVik.modeComboThree, TalbeVik.subComboTwo,
				TalbeVik.subComboThree, TalbeVik.flatNormalizationMethodComboBox))
			c.setSelectedIndex(0);
	}

	/** A 16-bit frame of the given level with Gaussian noise, and value at each spot {x, y, value}, written by the program's FITS saver. */
	private static File frame(String name, String type, int size, String pattern, int level, int seed, int[]... spots) throws Exception
	{
		// Noise has sigma level / 100. Level 1000 gives sigma 10, so a 5000 spot stands 400 sigma
		// high; level 20000 gives sigma 200, so a 3000 spot sits 85 sigma low.
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_USHORT_GRAY);
		// seeds far apart: the first draws of near seeds go together
		Random random = new Random(104729L * seed + 11);
		for (int y = 0; y < size; y++) for (int x = 0; x < size; x++)
			image.getRaster().setSample(x, y, 0, (int) Math.round(level + level / 100.0 * random.nextGaussian()));
		// Spots are set after the noise, so they hold their exact value in every frame.
		for (int[] s : spots) image.getRaster().setSample(s[0], s[1], 0, s[2]);
		Object[] frame = new Object[50];
		frame[1] = image;
		// An empty pattern saves the frame as not colour-filtered ("no"); any other pattern is
		// saved with "yes" and its name.
		return FitsFrameTest.save(frame, name, type, pattern.isEmpty() ? "no" : "yes", pattern, null, null, null);
	}

	private static File[] frames(String name, String type, int size, String pattern, int level, int[]... spots) throws Exception
	{
		File[] files = new File[5];
		// Seeds 0 to 4 give each frame its own noise while the spots repeat in all five, so only
		// the spots stay out of line across the set.
		for (int k = 0; k < 5; k++) files[k] = frame(name + k, type, size, pattern, level, k, spots);
		return files;
	}

	/** Clicks "2) CALIBRATE" with the dark and flat choices and waits until the bad pixel map (and the assignment, with lights) is in. */
	private static Object[] badPixelMap(String darkType, String flatType, boolean lights) throws Exception
	{
		TalbeVik.darkTypeComboBox.setSelectedItem(darkType);
		TalbeVik.flatTypeComboBox.setSelectedItem(flatType);
		for (javax.swing.JComboBox<String> c : java.util.List.of(TalbeVik.modeComboTwo, TalbeVik.modeComboThree))
			c.setSelectedItem(TalbeVik.integrationModes[0]);
		TalbeVik.subComboTwo.setSelectedItem(TalbeVik.noiseMethods[0]);
		TalbeVik.subComboThree.setSelectedItem(TalbeVik.noiseMethods[0]);
		TalbeVik.flatNormalizationMethodComboBox.setSelectedItem(TalbeVik.normalizationModes[0]);
		// Cleared so that, with lights, the wait sees the assignment of this run rather than a
		// record left by an earlier test.
		ExecutorHub.frameRecords = null;
		new CalibrationSettings().actionPerformed(new ActionEvent(TalbeVik.calibrateButton, 0, null));
		// Waits at most 90 seconds; on timeout the loop just ends and the assertion below reports
		// the missing row.
		long end = System.currentTimeMillis() + 90000;
		// && binds tighter than ||, so the frame records are waited for only when lights is true;
		// every other term must hold on every call.
		while ((MasterBiasTest.row(TalbeVik.frameTypes[6]) == null || !CalibrationSettings.finished || !CalibrationSettings.darkDone
				|| !CalibrationSettings.flatTaskFinished || !FrameQueue.finished || FrameQueue.pendingCount() != 0
				|| lights && ExecutorHub.frameRecords == null) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		Object[] map = MasterBiasTest.row(TalbeVik.frameTypes[6]);
		assertNotNull(map, "no bad pixel map in the frame table");
		assertTrue(((File) map[2]).getName().startsWith("BPM-CAM1-"), ((File) map[2]).getName());
		return map;
	}

	/** The map is 127 everywhere but at the spots {x, y}, which hold value. */
	private static void assertMap(Object[] row, int value, int[]... spots) throws Exception
	{
		Raster r = ((BufferedImage) FitsFrameTest.load((File) row[2], TalbeVik.frameTypes[6])[1]).getRaster();
		for (int y = 0; y < r.getHeight(); y++) for (int x = 0; x < r.getWidth(); x++) {
			int expected = 127;
			for (int[] s : spots) if (s[0] == x && s[1] == y) expected = value;
			assertEquals(expected, r.getSample(x, y, 0), x + "," + y);
		}
	}

	@Test
	void hotPixelsOfTheDarksMakeTheMapAndNoMasterDark() throws Exception
	{
		MasterBiasTest.load(frames("d", TalbeVik.frameTypes[2], 96, "", 1000, new int[] { 20, 30, 5000 }, new int[] { 70, 41, 9000 }),
				TalbeVik.frameTypes[2]);
		// Hot-pixel type with no flats loaded: both dark spots must be 255 and no noisy pixel may
		// be marked.
		assertMap(badPixelMap(CalibrationSettings.HOT_PIXEL_TYPE, CalibrationSettings.createMasterFlatsMode, false), 255,
				new int[] { 20, 30 }, new int[] { 70, 41 });
		// The hot-pixel-only type must leave the frameTypes[8] row, the master dark here, empty.
		assertNull(MasterBiasTest.row(TalbeVik.frameTypes[8]), "a master dark was written");
	}

	@Test
	void coldPixelsOfRggbFlatsMakeTheMapAndNoMasterFlat() throws Exception
	{
		// 160 x 160 RGGB flats at 20000; one cold spot lies on an even-even cell and one on an
		// odd-odd cell, so two different pattern positions are covered.
		MasterBiasTest.load(frames("f", TalbeVik.frameTypes[1], 160, "RGGB", 20000, new int[] { 50, 60, 3000 }, new int[] { 101, 11, 4000 }),
				TalbeVik.frameTypes[1]);
		assertMap(badPixelMap(CalibrationSettings.MASTER_DARK_TYPE, CalibrationSettings.collectColdPixelsMode, false), 0,
				new int[] { 50, 60 }, new int[] { 101, 11 });
		assertNull(MasterBiasTest.row(TalbeVik.frameTypes[7]), "a master flat was written");
	}

	@Test
	void theMapOfBothIsAssignedToTheLightAndSmoothsItsBadPixels() throws Exception
	{
		MasterBiasTest.load(frames("d", TalbeVik.frameTypes[2], 96, "", 1000, new int[] { 20, 30, 5000 }), TalbeVik.frameTypes[2]);
		MasterBiasTest.load(frames("f", TalbeVik.frameTypes[1], 96, "", 20000, new int[] { 50, 60, 3000 }), TalbeVik.frameTypes[1]);
		// The light puts 30000 on the dark's hot pixel and 5000 on the flat's cold pixel, so both
		// defects show in it until the map removes them.
		File light = frame("l", TalbeVik.frameTypes[0], 96, "", 5000, 9, new int[] { 20, 30, 30000 }, new int[] { 50, 60, 5000 });
		MasterBiasTest.load(new File[] { light }, TalbeVik.frameTypes[0]);
		Object[] map = badPixelMap(CalibrationSettings.HOT_PIXEL_AND_DARK_TYPE, CalibrationSettings.coldPixelsAndMasterFlatsMode, true);
		Raster m = ((BufferedImage) FitsFrameTest.load((File) map[2], TalbeVik.frameTypes[6])[1]).getRaster();
		assertEquals(255, m.getSample(20, 30, 0));
		assertEquals(0, m.getSample(50, 60, 0));
		Object[] dark = MasterBiasTest.row(TalbeVik.frameTypes[8]), flat = MasterBiasTest.row(TalbeVik.frameTypes[7]);
		assertNotNull(dark, "no master dark");
		assertNotNull(flat, "no master flat");

		// the light's masters, as the step that loads it finds them
		Object[] masters = LightFrameCalibrator.findCalibrationMasters((File) MasterBiasTest.row(TalbeVik.frameTypes[0])[2]);
		// Slots 3, 5 and 7 of the found masters must be the very files of the dark, flat and map
		// rows.
		assertEquals(dark[2], masters[3]);
		assertEquals(flat[2], masters[5]);
		assertEquals(map[2], masters[7]);
		Object[] frame = FitsFrameTest.load(light, TalbeVik.frameTypes[0]);
		LightFrameCalibrator c = new LightFrameCalibrator(frame, "b", "d", "f", "p", null, (File) masters[3], (File) masters[5],
				(File) masters[7], false, null, "no", 60.0, 800.0, false, false, 3.0, false, 3.0, false, 3.0, 1.0);
		// get blocks until the worker is done and rethrows its failure, so the raster below is
		// already calibrated.
		c.execute();
		c.get();
		Raster r = ((BufferedImage) frame[1]).getRaster();
		// (light - dark) / flat x flat level is 4000 around both bad pixels, which take their neighbours' mean
		assertEquals(4000, r.getSample(19, 30, 0), 300);
		// Without the map, (20, 30) would come near 30000 - 5000 = 25000 and (50, 60) near (5000 -
		// 1000) / 3000 x 20000 ≈ 26700, far outside the 300 tolerance.
		assertEquals(4000, r.getSample(20, 30, 0), 300);
		assertEquals(4000, r.getSample(50, 60, 0), 300);
	}
}
