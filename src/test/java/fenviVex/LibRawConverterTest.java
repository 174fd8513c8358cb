/*
 * Checks the LibRaw-backed converter and the raw readers against DNG files that the test builds
 * byte by byte. The @BeforeAll step loads the native libraries and writes both files once, and
 * every test shares them. Each test then opens a file, reads its metadata, loads the pixels and
 * checks the raster sample by sample, or checks that the cut file is refused. Every expected value
 * follows from the sample formula in that step and the tags writeDng puts in the file.
 */
package fenviVex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;
import unnamed.Cr2Reader;
import unnamed.NefReader;
import unnamed.RawReader;

/**
 * Raw frames through the LibRaw JNI library that the build makes: a 64x48 DNG written here
 * (GRBG, black 256, white 4095, ISO 800, 30 s) and the same file cut short.
 */
class LibRawConverterTest {

	/**
	 * W and H are both even, so the frame holds whole 2x2 cells, 32 by 24 of them.
	 */
	static final int W = 64, H = 48;
	@TempDir
	static File dir;
	static File dng, truncated;

	@BeforeAll
	static void loadLibraryAndWriteFrames() throws Exception {
		TalbeVik.consoleEnabled = false;
		// The initializer is looked up by name, made accessible with setAccessible and invoked
		// with a null target, as a static method.
		Method init = Class.forName("talbeVik.NativeLibLoader").getDeclaredMethod("initialize");
		init.setAccessible(true);
		init.invoke(null);
		short[] data = new short[W * H];
		// sample = 300 + 1000 * (position in the 2x2 cell) + column
		for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) data[y * W + x] = (short) (300 + ((y % 2) * 2 + x % 2) * 1000 + x);
		dng = writeDng("frame.dng", data, 0);
		// cut is W*H = 3072 bytes, half of the 6144 bytes of pixel data, so this file ends in the
		// middle of the strip.
		truncated = writeDng("cut.dng", data, W * H);
	}

	@Test
	void startLoadsTheLibraries() {
		assertTrue(TalbeVik.libLoaded, TalbeVik.log);
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of times the phrase occurs; it must occur twice.
		assertEquals(2, TalbeVik.log.split("loaded successfully", -1).length - 1, TalbeVik.log);
	}

	@Test
	void conversionSpreadsTheMosaicOverThreeBandsAndSubtractsBlack() throws Exception {
		LibRawConverter c = new LibRawConverter();
		c.setFile(dng);
		assertTrue(c.readMetadata().startsWith("Adobe DNG"));
		assertTrue(c.isOpened());
		c.configure(false, true);
		assertEquals("TEST CAM", c.getModel());
		assertEquals(800, c.getIso());
		assertEquals(30, c.getExposure());
		assertEquals("GRBG", c.getFilterPattern());
		assertArrayEquals(new int[] { W, H, W, H }, c.getAppliedDimensions());
		assertEquals(12, c.getBitDepth());
		c.loadPixels("", true, true);
		c.release();
		Raster r = c.getRaster();
		// G R / B G: each sample sits in its own band, the other two bands are holes
		assertArrayEquals(new int[] { 0, 300, 0 }, r.getPixel(0, 0, (int[]) null));
		// (1,0) is the R cell, so 300 + 1000 + 1 = 1301 lands in band 0; (0,1) is B, so 300 + 2000
		// = 2300 lands in band 2.
		assertArrayEquals(new int[] { 1301, 0, 0 }, r.getPixel(1, 0, (int[]) null));
		assertArrayEquals(new int[] { 0, 0, 2300 }, r.getPixel(0, 1, (int[]) null));
		// (41,1) is the second G of its cell: 300 + 3*1000 + 41 = 3341, in band 1.
		assertArrayEquals(new int[] { 0, 3301 + 40, 0 }, r.getPixel(41, 1, (int[]) null));
		c.subtractBlack();
		// r was fetched before subtractBlack and shows the new values, so the subtraction works on
		// that same raster: 1301 - 256 = 1045.
		assertArrayEquals(new int[] { 1301 - 256, 0, 0 }, r.getPixel(1, 0, (int[]) null));
		assertArrayEquals(new int[] { 0, 0, 2300 - 256 }, r.getPixel(0, 1, (int[]) null));
	}

	@Test
	void colourConversionThenHoleFixGivesTheCfaLayoutBack() throws Exception {
		LibRawConverter c = new LibRawConverter();
		c.setFile(dng);
		c.readMetadata();
		c.isOpened();
		c.configure(false, true);
		c.loadPixels("", true, true);
		c.release();
		c.updateColorMatrix();
		c.convertColorSpace();
		c.createImageFromRaster();
		BufferedImage mixed = c.getImage();
		// Band 0 at (1,0) is the R cell's own sample; the fix must leave it as it is.
		int kept = mixed.getRaster().getSample(1, 0, 0);
		ConverterCfaHoleFixWorker fixer = new ConverterCfaHoleFixWorker(c, mixed);
		fixer.execute();
		WritableRaster fixed = ((BufferedImage) fixer.get()).getRaster();
		// Maps the cell position (y%2)*2 + x%2 to the band that owns it; for example (1,0) is
		// position 1 and owns band 0.
		int[] grbg = { 1, 0, 2, 1 };
		int filledHoles = 0;
		for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) for (int b = 0; b < 3; b++) {
			if (b == grbg[(y % 2) * 2 + x % 2]) continue;
			// Holes are counted on the image before the fix, so the later assertion shows there
			// was something to clear.
			if (mixed.getRaster().getSample(x, y, b) != 0) filledHoles++;
			assertEquals(0, fixed.getSample(x, y, b), x + "," + y + "," + b);
		}
		// the DNG colour matrix mixes the bands, so the holes had filled
		assertTrue(filledHoles > 0);
		assertEquals(kept, fixed.getSample(1, 0, 0));
	}

	@Test
	void readersGiveTheFrameTableValues() {
		RawReader raw = new RawReader();
		raw.load(dng);
		NefReader nef = new NefReader();
		nef.load(dng);
		Cr2Reader cr2 = new Cr2Reader();
		// Cr2Reader.load reports success in element 0 of its result.
		assertEquals(Boolean.TRUE, cr2.load(dng)[0]);
		for (Object[] v : new Object[][] {
				{ raw.getExposureTime(), raw.getApertureValue(), raw.getLensModel(), raw.getCameraMake(), raw.getPixelFormat(), raw.getDimensions() },
				{ nef.getExposureTime(), nef.getApertureValue(), nef.getLensModel(), nef.getCameraMake(), nef.getPixelFormat(), nef.getDimensions() } }) {
			// The first five getters must give, in order, 30 s, ISO 800, the model, the filter
			// pattern and the pixel format; the sixth is compared separately as an int array.
			assertEquals(Arrays.asList(30.0, 800.0, "TEST CAM", "GRBG", "12b sRGB"), Arrays.asList(v).subList(0, 5));
			assertArrayEquals(new int[] { W, H, W, H }, (int[]) v[5]);
		}
	}

	@Test
	void truncatedRawFileFailsToOpen() throws Exception {
		// With half its strip missing, the file yields FALSE and a text area whose message says
		// unsupported.
		Object[] result = new Cr2Reader().load(truncated);
		assertEquals(Boolean.FALSE, result[0]);
		assertTrue(((JTextArea) result[1]).getText().contains("unsupported"));
		// with nothing open the natives answer with neutral values instead of failing
		LibRawConverter c = new LibRawConverter();
		c.setFile(truncated);
		assertFalse(c.isOpened());
		c.configure(false, true);
		assertArrayEquals(new int[4], c.getAppliedDimensions());
		assertEquals("", c.getModel().trim());
	}

	/** A little-endian DNG 1.4 with one uncompressed 16-bit GRBG strip; cut drops bytes at the end. */
	static File writeDng(String name, short[] data, int cut) throws Exception {
		// The TreeMap keeps the entries sorted by tag, the order TIFF requires and the order they
		// are written in.
		TreeMap<Integer, Object[]> e = new TreeMap<>();
		e.put(254, entry(4, 0));
		e.put(256, entry(4, W));
		e.put(257, entry(4, H));
		e.put(258, entry(3, 16));
		e.put(259, entry(3, 1));
		e.put(262, entry(3, 32803));
		e.put(271, ascii("Test"));
		e.put(272, ascii("Cam"));
		e.put(274, entry(3, 1));
		e.put(277, entry(3, 1));
		e.put(278, entry(4, H));
		e.put(279, entry(4, W * H * 2));
		e.put(284, entry(3, 1));
		e.put(306, ascii("2024:05:06 07:08:09"));
		e.put(33421, entry(3, 2, 2));
		e.put(33422, entry(1, 1, 0, 2, 1));
		e.put(50706, entry(1, 1, 4, 0, 0));
		e.put(50708, ascii("Test Cam"));
		e.put(50714, entry(3, 256));
		e.put(50717, entry(3, 4095));
		e.put(50721, entry(10, 8, 10, -2, 10, -1, 10, -4, 10, 12, 10, 2, 10, -1, 10, 2, 10, 6, 10));
		e.put(50728, entry(5, 1, 2, 1, 1, 2, 3));
		e.put(50778, entry(3, 21));
		// These two offsets go in as placeholders so that e.size() already counts them for
		// valueStart; they are replaced once the offsets are known.
		e.put(273, entry(4, 0));
		e.put(34665, entry(4, 0));
		// Header 8, count 2, 12 per entry, next offset 4: with 25 entries this gives 8 + 2 + 300 +
		// 4 = 314.
		int valueStart = 8 + 2 + 12 * e.size() + 4;
		int values = 0;
		// Only values longer than 4 bytes are stored out of line; shorter ones sit in the entry
		// itself.
		for (Object[] v : e.values()) values += ((byte[]) v[2]).length > 4 ? ((byte[]) v[2]).length : 0;
		// Exif IFD after the values: ISO 800, exposure time 30/1 s
		int exif = valueStart + values;
		// The Exif IFD takes its count 2, two 12-byte entries, a 4-byte next offset and the 8-byte
		// rational, so the strip starts 38 bytes after it.
		int pixels = exif + 2 + 24 + 4 + 8;
		e.put(273, entry(4, pixels));
		e.put(34665, entry(4, exif));
		ByteBuffer b = ByteBuffer.allocate(pixels + data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { 'I', 'I', 42, 0 }).putInt(8).putShort((short) e.size());
		int next = valueStart;
		for (Map.Entry<Integer, Object[]> en : e.entrySet()) {
			byte[] v = (byte[]) en.getValue()[2];
			b.putShort(en.getKey().shortValue()).putShort((short) (int) en.getValue()[0]).putInt((int) en.getValue()[1]);
			if (v.length > 4) {
				// The put with an index is absolute, so the entry stream keeps its position while
				// the value goes to next.
				b.putInt(next);
				b.put(next, v);
				next += v.length;
			} else {
				b.put(Arrays.copyOf(v, 4));
			}
		}
		// A next offset of 0 ends the main IFD chain; then the buffer jumps to the Exif IFD.
		b.putInt(0).position(exif);
		// The exposure rational sits at exif + 30, just after this IFD's count, entries and next
		// offset.
		b.putShort((short) 2).putShort((short) 33434).putShort((short) 5).putInt(1).putInt(exif + 30);
		// The SHORT value 800 fills the low bytes of its 4-byte field; then come next offset 0 and
		// the rational 30/1.
		b.putShort((short) 34855).putShort((short) 3).putInt(1).putInt(800).putInt(0).putInt(30).putInt(1);
		for (short s : data) b.putShort(s);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array(), 0, b.capacity() - cut);
		}
		return f;
	}

	/** {type, count, value bytes}; BYTE, SHORT, LONG, RATIONAL (two LONGs) and SRATIONAL. */
	static Object[] entry(int type, int... v) {
		int size = type == 1 ? 1 : type == 3 ? 2 : 4;
		ByteBuffer b = ByteBuffer.allocate(size * v.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int x : v) {
			if (size == 1) b.put((byte) x);
			else if (size == 2) b.putShort((short) x);
			else b.putInt(x);
		}
		// For rationals the count is the number of pairs: entry(5, 1, 2, 1, 1, 2, 3) gives count 3
		// and 24 bytes.
		return new Object[] { type, type >= 5 ? v.length / 2 : v.length, b.array() };
	}

	static Object[] ascii(String s) {
		// The trailing NUL is counted: "Cam" gives 4 bytes and fits in the entry, "Test" gives 5
		// and goes out of line.
		byte[] v = (s + "\0").getBytes(StandardCharsets.US_ASCII);
		return new Object[] { 2, v.length, v };
	}
}
