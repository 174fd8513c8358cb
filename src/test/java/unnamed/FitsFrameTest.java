/*
 * Round-trips frames through FITS: GeneralImageSaver writes a frame record with its header values,
 * FrameInput reads a file back into a record, and the tests compare pixels and record slots. The
 * helpers load and save are also called from other test classes; save writes into
 * ExecutorHub.workingDir, which must be set first. Files written directly with the nom.tam Fits
 * API check how BZERO, BSCALE and BAYERPAT are read, and a non-FITS file checks that both
 * FitsReader and FrameInput report failure.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import talbeVik.TalbeVik;

class FitsFrameTest {

	@TempDir
	Path dir;

	/**
	 * Starts the FrameInput with execute, waits for its record with get, and fails the test if
	 * loading failed or the record names another file.
	 */
	static Object[] load(File f, String frameType) throws Exception {
		FrameInput in = new FrameInput("FITS image", "rawLinearImage", true, f, 1, 1, 1, false, null, null, false, false,
				false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, null,
				null, false, false, false, 1, 1, null, false, null, null, null, null, "getComposition", false, 0,
				frameType, false, null, false, null, null, false, 1, false, 1, false, 1);
		in.execute();
		Object[] frame = (Object[]) in.get();
		assertFalse(in.hasFailed());
		assertEquals(f, in.getFile());
		return frame;
	}

	/**
	 * Saves frame as FITS under name and returns the file from the worker's result; the 1600.0 and
	 * 120.0 passed here come back in slots 17 and 18 of the loaded record.
	 */
	static File save(Object[] frame, String name, String frameType, String cfaMode, String pattern, Object[][] stats,
			Object[][] flatAnalysis, double[] centres) throws Exception {
		GeneralImageSaver saver = new GeneralImageSaver("FITS", 0, null, null, name, false, frame, frameType, cfaMode,
				pattern, null, 1600.0, "CAM1", 120.0, centres, null, null, null, null, (double[][]) null, false, true,
				stats, flatAnalysis, null, null, (double[][]) null, null, new String[] {"Ha"}, new String[] {"night1"});
		saver.addPropertyChangeListener(saver);
		saver.execute();
		File f = (File) saver.get();
		saver.release();
		return f;
	}

	@Test
	void savedMastersLoadBackWithTheirPixelsAndHeaderValues() throws Exception {
		ExecutorHub.workingDir = dir.toString();
		BufferedImage dark = new BufferedImage(6, 4, BufferedImage.TYPE_USHORT_GRAY);
		// Samples fall from 65535 at (0, 0) to 65535 − 5·9000 − 3 = 20532 at (5, 3), so they fill
		// the upper half of the unsigned range and never go negative.
		for (int y = 0; y < 4; y++) for (int x = 0; x < 6; x++) dark.getRaster().setSample(x, y, 0, 65535 - x * 9000 - y);
		Object[] frame = new Object[50];
		frame[1] = dark;
		// a CFA master carries one statistics row per CFA channel (R, G1, G2, B)
		Object[][] stats = new Object[4][];
		// Columns 1, 2 and 3 return per channel in slots 39, 40 and 41, and column 5 in slot 32.
		for (int c = 0; c < 4; c++) stats[c] = new Object[] {null, 1000.0 + c, 12.5, 3.25, null, 9};
		File f = save(frame, "MD-test", TalbeVik.frameTypes[8], "yes", "GBRG", stats, null, null);
		// The file takes its name from name, gets the .fits extension, and lands in the working
		// directory.
		assertEquals(new File(dir.toFile(), "MD-test.fits"), f);

		Object[] back = load(f, TalbeVik.frameTypes[8]);
		Raster r = ((BufferedImage) back[1]).getRaster();
		assertEquals(DataBuffer.TYPE_USHORT, r.getDataBuffer().getDataType());
		for (int y = 0; y < 4; y++) for (int x = 0; x < 6; x++) assertEquals(dark.getRaster().getSample(x, y, 0), r.getSample(x, y, 0));
		assertEquals(1600.0, back[17]);
		assertEquals(120.0, back[18]);
		assertEquals("GBRG", back[22]);
		assertEquals(9, back[32]);
		assertArrayEquals(new double[] {1000.0, 1001.0, 1002.0, 1003.0}, (double[]) back[39]);
		assertArrayEquals(new double[] {12.5, 12.5, 12.5, 12.5}, (double[]) back[40]);
		assertArrayEquals(new double[] {3.25, 3.25, 3.25, 3.25}, (double[]) back[41]);

		// a 3-band float master flat: float samples, no CFA, frame count and channel centres
		java.awt.image.ComponentColorModel rgb = new java.awt.image.ComponentColorModel(
				java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_sRGB), false, false,
				java.awt.Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		BufferedImage flat = new BufferedImage(rgb, rgb.createCompatibleWritableRaster(3, 2), false, null);
		// Only pixel (2, 1) is set, to 0.125, 0.375 and 0.625 in bands 0 to 2.
		for (int b = 0; b < 3; b++) flat.getRaster().setSample(2, 1, b, 0.25f * b + 0.125f);
		frame[1] = flat;
		// No CFA and an empty pattern; column 4 of the analysis row returns in slot 33 and the
		// centres in slot 5.
		f = save(frame, "MF-test", TalbeVik.frameTypes[7], "no", "", null, new Object[][] {{null, null, null, null, 5}},
				new double[] {0.1, 0.2, 0.3});
		back = load(f, TalbeVik.frameTypes[7]);
		r = ((BufferedImage) back[1]).getRaster();
		assertEquals(DataBuffer.TYPE_FLOAT, r.getDataBuffer().getDataType());
		assertEquals(3, r.getNumBands());
		for (int b = 0; b < 3; b++) assertEquals(0.25f * b + 0.125f, r.getSampleFloat(2, 1, b));
		assertNull(back[22]);
		assertEquals(5, back[33]);
		assertArrayEquals(new double[] {0.1, 0.2, 0.3}, (double[]) back[5]);
	}

	@Test
	void monoAndCfaFitsFramesLoadIntoTheRecord() throws Exception {
		// signed 16-bit with BZERO 32768 (unsigned), as cameras write it
		short[][] raw = {{(short) (1000 - 32768), (short) (65000 - 32768)}, {(short) (0 - 32768), (short) (40000 - 32768)}};
		// Stored values are physical values minus 32768: 65000 is stored as 32232 and 0 as −32768.
		BasicHDU<?> hdu = Fits.makeHDU(raw);
		Header h = hdu.getHeader();
		h.addValue("BZERO", 32768, "");
		h.addValue("BSCALE", 1, "");
		h.addValue("EXPTIME", 300.0, "");
		h.addValue("ISOSPEED", 400, "");
		h.addValue("BAYERPAT", "rggb", "");
		File cfa = dir.resolve("cfa.fits").toFile();
		try (Fits fits = new Fits()) {
			fits.addHDU(hdu);
			fits.write(cfa);
		}
		Object[] frame = load(cfa, TalbeVik.frameTypes[0]);
		Raster r = ((BufferedImage) frame[1]).getRaster();
		// Stored 32232 plus BZERO 32768 reads back as 65000.
		assertEquals(65000, r.getSample(1, 0, 0));
		assertEquals(0, r.getSample(0, 1, 0));
		// The lower-case BAYERPAT comes back upper-case, and the integer ISOSPEED as a double.
		assertEquals("RGGB", frame[22]);
		assertEquals(400.0, frame[17]);
		assertEquals(300.0, frame[18]);
		// For this 2 x 2 frame slot 21 holds {2, 2} and slot 15 four zeros.
		assertArrayEquals(new int[] {2, 2}, (int[]) frame[21]);
		assertArrayEquals(new int[4], (int[]) frame[15]);

		// mono with BSCALE/BZERO scaling: physical = BZERO + BSCALE * stored, read as float
		File mono = dir.resolve("mono.fits").toFile();
		// Stored 1, 2, 3 with BZERO 10 and BSCALE 0.5 become 10.5, 11 and 11.5, which are not
		// integers, so the raster is float.
		hdu = Fits.makeHDU(new short[][] {{1, 2, 3}});
		hdu.getHeader().addValue("BZERO", 10, "");
		hdu.getHeader().addValue("BSCALE", 0.5, "");
		try (Fits fits = new Fits()) {
			fits.addHDU(hdu);
			fits.write(mono);
		}
		frame = load(mono, TalbeVik.frameTypes[0]);
		r = ((BufferedImage) frame[1]).getRaster();
		assertEquals(DataBuffer.TYPE_FLOAT, r.getDataBuffer().getDataType());
		assertEquals(11.5f, r.getSampleFloat(2, 0, 0));
		assertNull(frame[22]);
	}

	@Test
	void anUnreadableFileFailsInTheReaderAndTheLoader() throws Exception {
		TalbeVik.consoleEnabled = false;
		File bad = dir.resolve("bad.fits").toFile();
		// The text starts like a FITS header card but is not a valid FITS file.
		Files.writeString(bad.toPath(), "SIMPLE  =  not a fits file");
		Object[] result = new FitsReader().load(bad);
		// FitsReader returns false in element 0 and a text area in element 1.
		assertEquals(false, result[0]);
		assertInstanceOf(javax.swing.JTextArea.class, result[1]);
		FrameInput in = new FrameInput("FITS image", "rawLinearImage", false, bad, 1, 1, 1, false, null, null, false,
				false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null,
				null, null, false, false, false, 1, 1, null, false, null, null, null, null, "getComposition", false, 0,
				TalbeVik.frameTypes[0], false, null, false, null, null, false, 1, false, 1, false, 1);
		in.execute();
		Object[] frame = (Object[]) in.get();
		// get still returns a record; the failure shows in hasFailed and in the null image slot.
		assertTrue(in.hasFailed());
		assertNull(frame[1]);
	}
}
