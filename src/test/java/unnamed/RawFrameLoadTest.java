/*
 * Loads frames through FrameInput and checks that the worker it hands them to returns a one-band
 * mosaic holding the file's values. load builds the loader from a file, a CFA pattern, a force-CFA
 * flag and a frame type, runs it, asserts that it did not fail and returns the frame row. The RAW
 * test first initialises the native loader and borrows a DNG writer from another test class, both
 * through reflection, and points the writer's static dir at this test's temporary folder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/**
 * Frames that the loader hands to a worker: a RAW bias (a DNG written by LibRawConverterTest's
 * writer, 64x48 GRBG) goes through CalibrationFrameWorker, a mono Bayer JPEG light through
 * JpegProcessingWorker; both come back as one-band CFA mosaics with the file's values.
 */
class RawFrameLoadTest {

	@TempDir
	File dir;

	/**
	 * Apart from file, pattern, forceCfa and frameType, every argument is fixed, so both tests
	 * differ only in these four.
	 */
	static Object[] load(File file, String pattern, boolean forceCfa, String frameType) throws Exception {
		FrameInput loader = new FrameInput("frame", "rawLinearImage", false, file, 1, 1, 1, false, TalbeVik.importModes[0],
				pattern, forceCfa, false, false, null, null, false, null, null, false, null, null, false, null, null, false,
				null, 0, null, null, null, false, false, false, 1, 1, null, false, null, null, null, null, "getComposition",
				false, 0, frameType, false, null, false, null, null, false, 1, false, 1, false, 1);
		loader.execute();
		Object[] frame = (Object[]) loader.get();
		assertFalse(loader.hasFailed());
		return frame;
	}

	@Test
	void rawBiasLoadsAsCfaMosaicWithTheRawValues() throws Exception {
		TalbeVik.consoleEnabled = false;
		// The native loader's initialize method is reached by reflection and made accessible, then
		// called statically.
		Method init = Class.forName("talbeVik.NativeLibLoader").getDeclaredMethod("initialize");
		init.setAccessible(true);
		init.invoke(null);
		Class<?> writer = Class.forName("fenviVex.LibRawConverterTest");
		Field target = writer.getDeclaredField("dir");
		target.setAccessible(true);
		// The writer's dir field is static (set with a null target), so the DNG is written into
		// this test's temporary folder.
		target.set(null, dir);
		Method writeDng = writer.getDeclaredMethod("writeDng", String.class, short[].class, int.class);
		writeDng.setAccessible(true);
		short[] data = new short[64 * 48];
		// Each pixel is 300 + 7 * column + 11 * row, plus 1000 on odd rows; for example, i = 65
		// (row 1, column 1) gives 1318. The largest value, 2258, fits in a short.
		for (int i = 0; i < data.length; i++) data[i] = (short) (300 + 7 * (i % 64) + 11 * (i / 64) + 1000 * (i / 64 % 2));
		Object[] frame = load((File) writeDng.invoke(null, "bias.dng", data, 0), TalbeVik.cfaPatterns[0], false, TalbeVik.frameTypes[3]);
		Raster mosaic = ((BufferedImage) frame[1]).getRaster();
		assertEquals(1, mosaic.getNumBands());
		assertArrayEquals(new int[] { 64, 48 }, new int[] { mosaic.getWidth(), mosaic.getHeight() });
		// Every pixel must come back unchanged in the single band.
		for (int i = 0; i < data.length; i++) assertEquals(data[i], mosaic.getSample(i % 64, i / 64, 0), "pixel " + i);
		// Slot 22 holds the mosaic's pattern name; slots 17 and 18 hold the fixed values asserted
		// here.
		assertEquals("GRBG", frame[22]);
		assertEquals(800.0, frame[17]);
		assertEquals(30.0, frame[18]);
	}

	@Test
	void monoBayerJpegLightKeepsItsMosaic() throws Exception {
		TalbeVik.consoleEnabled = false;
		BufferedImage gray = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) gray.getRaster().setSample(x, y, 0, 60 + 3 * x + 2 * y);
		File jpeg = new File(dir, "light.jpg");
		ImageIO.write(gray, "jpg", jpeg);
		// The comparison uses the decoded JPEG, not the source image, because JPEG is lossy.
		Raster decoded = ImageIO.read(jpeg).getRaster();
		// Force-CFA with RGGB makes the gray JPEG load as a mosaic.
		Object[] frame = load(jpeg, "RGGB", true, TalbeVik.frameTypes[0]);
		Raster mosaic = ((BufferedImage) frame[1]).getRaster();
		assertEquals(1, mosaic.getNumBands());
		for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) assertEquals(decoded.getSample(x, y, 0), mosaic.getSample(x, y, 0));
		// For this light, slot 22 holds "yes" rather than a pattern name, and slot 16 holds the
		// source file.
		assertEquals("yes", frame[22]);
		assertEquals(jpeg, frame[16]);
	}
}
