package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.Raster;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Step 2 from behind the licence check: the "2) CALIBRATE" button makes a master bias of the checked bias frames. */
class MasterBiasTest
{
	@TempDir
	Path dir;

	/** A 16-bit 8x6 bias frame whose pixel i is level + i. */
	private File bias(String name, int level) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String s : new String[] { "SIMPLE  =                    T", "BITPIX  =                   16", "NAXIS   =                    2",
				"NAXIS1  =                    8", "NAXIS2  =                    6", "BZERO   =                32768",
				"EXPTIME =                0.001", "GAIN    =                  139", "INSTRUME= 'CAM1'", "END" })
			out.write(String.format("%-80s", s).getBytes("US-ASCII"));
		while (out.size() % 2880 != 0) out.write(' ');
		DataOutputStream d = new DataOutputStream(out);
		for (int i = 0; i < 48; i++) d.writeShort(level + i - 32768);
		while (out.size() % 2880 != 0) out.write(0);
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	private static Object[] row(String type)
	{
		Object[][] table = ExecutorHub.frameTable;
		if (table != null) for (Object[] r : table) if (((String) r[1]).startsWith(type)) return r;
		return null;
	}

	@Test
	void calibrateButtonAveragesTheBiasFramesIntoAMasterBiasThatIsLoadedBack() throws Exception
	{
		TalbeVik.consoleEnabled = false;
		ExecutorHub.frameTable = null;
		ExecutorHub.calibrationTable = null;
		ExecutorHub.fileInfo = null;
		// as the working directory button sets them
		ExecutorHub.workingDir = dir.toString();
		TalbeVik.freeGb = TalbeVik.freeSpaceGb = TalbeVik.freeDiskSpaceGB = dir.toFile().getUsableSpace() / 1073741824.0;
		File[] frames = { bias("b1.fits", 1000), bias("b2.fits", 1010), bias("b3.fits", 1050) };
		BackgroundTask load = new BackgroundTask(false, frames, TalbeVik.frameTypes[3], false, false, false, false, false, null, null);
		load.addPropertyChangeListener(load);
		ExecutorHub.executor.submit(load);
		long end = System.currentTimeMillis() + 60000;
		while (row(TalbeVik.frameTypes[3]) == null && System.currentTimeMillis() < end)
			Thread.sleep(50);

		TalbeVik.modeComboOne.setSelectedItem(TalbeVik.gainModes[0]);
		TalbeVik.subComboOne.setSelectedItem(TalbeVik.noiseMethods[0]);
		new CalibrationSettings().actionPerformed(new ActionEvent(TalbeVik.calibrateButton, 0, null));
		while ((row(TalbeVik.frameTypes[9]) == null || !FrameQueue.finished || FrameQueue.pendingCount() != 0)
				&& System.currentTimeMillis() < end)
			Thread.sleep(50);

		Object[] master = row(TalbeVik.frameTypes[9]);
		assertNotNull(master, "no master bias in the frame table");
		File file = (File) master[2];
		assertEquals(dir.toFile(), file.getParentFile());
		assertTrue(file.getName().startsWith("MB-ISO_gain_139.0-exp_0.001s-3subs-CAM1-8x6-noRej-avg"), file.getName());
		Object[] back = FitsFrameTest.load(file, TalbeVik.frameTypes[9]);
		Raster r = ((BufferedImage) back[1]).getRaster();
		for (int i = 0; i < 48; i++) assertEquals(1020 + i, r.getSample(i % 8, i / 8, 0), 0.01);
		// the analysis went into the header: median of 1020..1067
		assertEquals(1043.5, ((double[]) back[39])[0], 0.01);
		assertEquals(3, back[32]);
	}
}
