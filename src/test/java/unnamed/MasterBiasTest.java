package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Step 2 from behind the licence check: the "2) CALIBRATE" button makes masters of the checked frames. */
class MasterBiasTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void emptyTableAndWorkingDirectory()
	{
		emptyTableAndWorkingDirectory(dir);
	}

	/** Empties the frame table and makes dir the working directory; the step-2 tests start from here. */
	static void emptyTableAndWorkingDirectory(Path dir)
	{
		TalbeVik.consoleEnabled = false;
		ExecutorHub.frameTable = null;
		ExecutorHub.calibrationTable = null;
		ExecutorHub.fileInfo = null;
		// as the working directory button sets them
		ExecutorHub.workingDir = dir.toString();
		TalbeVik.freeGb = TalbeVik.freeSpaceGb = TalbeVik.freeDiskSpaceGB = dir.toFile().getUsableSpace() / 1073741824.0;
	}

	/** A 16-bit 8x6 bias frame whose pixel i is level + i, except pixel 5 when hot is not 0. */
	private File bias(String name, int level, int hot) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String s : new String[] { "SIMPLE  =                    T", "BITPIX  =                   16", "NAXIS   =                    2",
				"NAXIS1  =                    8", "NAXIS2  =                    6", "BZERO   =                32768",
				"EXPTIME =                0.001", "GAIN    =                  139", "INSTRUME= 'CAM1'", "END" })
			out.write(String.format("%-80s", s).getBytes("US-ASCII"));
		while (out.size() % 2880 != 0) out.write(' ');
		DataOutputStream d = new DataOutputStream(out);
		for (int i = 0; i < 48; i++) d.writeShort((i == 5 && hot != 0 ? hot : level + i) - 32768);
		while (out.size() % 2880 != 0) out.write(0);
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	static Object[] row(String type)
	{
		Object[][] table = ExecutorHub.frameTable;
		if (table != null) for (Object[] r : table) if (((String) r[1]).startsWith(type)) return r;
		return null;
	}

	/** Loads the frames as the given type and waits until they are in the frame table. */
	static void load(File[] frames, String type) throws Exception
	{
		load(frames, type, null);
	}

	/** Loads the frames as the given type with the channel names of the load dialog (null: none). */
	static void load(File[] frames, String type, String[] channels) throws Exception
	{
		BackgroundTask load = new BackgroundTask(false, frames, type, false, false, false, false, false, channels, null);
		load.addPropertyChangeListener(load);
		ExecutorHub.executor.submit(load);
		long end = System.currentTimeMillis() + 60000;
		while ((row(type) == null || !FrameQueue.finished) && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	/** Loads the frames (if any) as bias, clicks "2) CALIBRATE" and returns the rows of the given types once they are loaded back. */
	private static Object[][] calibrate(File[] frames, String rejection, boolean rejectionMap, String... types) throws Exception
	{
		if (frames != null) load(frames, TalbeVik.frameTypes[3]);
		long end = System.currentTimeMillis() + 60000;
		TalbeVik.modeComboOne.setSelectedItem(TalbeVik.gainModes[0]);
		TalbeVik.subComboOne.setSelectedItem(rejection);
		TalbeVik.fieldOneA.setText("2.0");
		TalbeVik.fieldOneB.setText("2.0");
		TalbeVik.rejectionMapBox.setSelected(rejectionMap);
		// what the button does (its listener, attached when the window is built)
		new CalibrationSettings().actionPerformed(new ActionEvent(TalbeVik.calibrateButton, 0, null));
		Object[][] rows = new Object[types.length][];
		while (System.currentTimeMillis() < end) {
			for (int t = 0; t < types.length; t++) rows[t] = row(types[t]);
			if (java.util.Arrays.stream(rows).allMatch(r -> r != null) && FrameQueue.finished && FrameQueue.pendingCount() == 0) break;
			Thread.sleep(50);
		}
		for (Object[] r : rows) assertNotNull(r, "a master is missing in the frame table");
		return rows;
	}

	private static Raster pixels(Object[] row, String type) throws Exception
	{
		return ((BufferedImage) FitsFrameTest.load((File) row[2], type)[1]).getRaster();
	}

	@Test
	void calibrateButtonAveragesTheBiasFramesIntoAMasterBiasThatIsLoadedBack() throws Exception
	{
		File[] frames = { bias("b1.fits", 1000, 0), bias("b2.fits", 1010, 0), bias("b3.fits", 1050, 0) };
		Object[] master = calibrate(frames, TalbeVik.noiseMethods[0], false, TalbeVik.frameTypes[9])[0];

		File file = (File) master[2];
		assertEquals(dir.toFile(), file.getParentFile());
		assertTrue(file.getName().startsWith("MB-ISO_gain_139.0-exp_0.001s-3subs-CAM1-8x6-noRej-avg"), file.getName());
		Object[] back = FitsFrameTest.load(file, TalbeVik.frameTypes[9]);
		Raster r = ((BufferedImage) back[1]).getRaster();
		for (int i = 0; i < 48; i++) assertEquals(1020 + i, r.getSample(i % 8, i / 8, 0));
		// the analysis went into the header: median of 1020..1067, as a fraction of the white level
		assertEquals(1043.5 / 65535, ((double[]) back[39])[0], 1e-7);
		assertEquals(3, back[32]);
		// the step's console closes once its task has ended
		long end = System.currentTimeMillis() + 20000;
		while (java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof java.awt.Dialog
				&& "2) CALIBRATE".equals(((java.awt.Dialog) w).getTitle())) && System.currentTimeMillis() < end) Thread.sleep(50);
		assertTrue(System.currentTimeMillis() < end, "the 2) CALIBRATE console is still open");
	}

	@Test
	void aLightLoadedWithAChannelGetsTheMasterBiasOfBiasFramesLoadedWithout() throws Exception
	{
		load(new File[] { bias("l1.fits", 3000, 0) }, TalbeVik.frameTypes[0], new String[] { "L" });
		Object[] master = calibrate(new File[] { bias("b1.fits", 1000, 0), bias("b2.fits", 1010, 0) }, TalbeVik.noiseMethods[0], false,
				TalbeVik.frameTypes[9])[0];
		File light = (File) row(TalbeVik.frameTypes[0])[2];
		long end = System.currentTimeMillis() + 60000;
		while (LightFrameCalibrator.findCalibrationMasters(light) == null && System.currentTimeMillis() < end) Thread.sleep(50);
		Object[] masters = LightFrameCalibrator.findCalibrationMasters(light);
		assertNotNull(masters, "the light got no masters");
		assertEquals(master[2], masters[1]);
	}

	@Test
	void flatsLoadedForTheMasterFlatAreCalibratedWithTheMasterDarkFlat() throws Exception
	{
		load(new File[] { bias("d1.fits", 1000, 0), bias("d2.fits", 1010, 0), bias("d3.fits", 1050, 0) }, TalbeVik.frameTypes[11]);
		load(new File[] { bias("f1.fits", 20000, 0), bias("f2.fits", 20010, 0), bias("f3.fits", 20050, 0) }, TalbeVik.frameTypes[1]);
		TalbeVik.modeComboThree.setSelectedItem(TalbeVik.gainModes[0]);
		TalbeVik.subComboThree.setSelectedItem(TalbeVik.noiseMethods[0]);
		TalbeVik.flatNormalizationMethodComboBox.setSelectedItem(TalbeVik.normalizationModes[0]);
		Raster master = pixels(calibrate(null, TalbeVik.noiseMethods[0], false, TalbeVik.frameTypes[7])[0], TalbeVik.frameTypes[7]);
		// the mean flat 20020 + i less the master dark flat 1020 + i
		for (int i = 0; i < 48; i++) assertEquals(19000, master.getSample(i % 8, i / 8, 0), "pixel " + i);
	}

	@Test
	void sigmaClipDropsAHotPixelAndTheRejectionMapMarksIt() throws Exception
	{
		File[] frames = new File[8];
		for (int k = 0; k < 8; k++) frames[k] = bias("b" + k + ".fits", 1000 + 10 * k, k == 0 ? 5000 : 1005 + 10 * k);
		Object[][] rows = calibrate(frames, TalbeVik.noiseMethods[1], true, TalbeVik.frameTypes[9], TalbeVik.frameTypes[13]);

		Raster master = pixels(rows[0], TalbeVik.frameTypes[9]);
		Raster map = pixels(rows[1], TalbeVik.frameTypes[13]);
		assertTrue(((File) rows[1][2]).getName().endsWith("-SC_2.0_2.0-avg-rm.fits"));
		assertEquals(DataBuffer.TYPE_BYTE, map.getDataBuffer().getDataType());
		// pixel 5: the mean of the seven other frames (1015..1075); elsewhere the mean of all eight
		for (int i = 0; i < 48; i++) {
			assertEquals(i == 5 ? 1045 : 1035 + i, master.getSample(i % 8, i / 8, 0), "pixel " + i);
			assertEquals(i == 5 ? 1 : 0, map.getSample(i % 8, i / 8, 0), "rejections at pixel " + i);
		}
	}
}
