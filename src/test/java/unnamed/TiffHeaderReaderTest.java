/*
 * Builds a small 16-bit CFA TIFF by hand in either byte order and checks that FileTypes and
 * TiffMetadata read back its size, pixel format, CFA layout, camera make and exposure time. It
 * also checks that a file cut inside its first IFD loads as invalid. cfaTiff places IFD0 at offset
 * 8, the make string at 200, an Exif IFD at 300 and its exposure rational at 400, all in one
 * 512-byte buffer.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TiffHeaderReaderTest
{
	@TempDir
	Path dir;

	/** A 16-bit CFA TIFF: IFD0 with size, samples, photometric, make, CFA pattern and an Exif IFD. */
	private static byte[] cfaTiff(ByteOrder order)
	{
		// Bytes past the last write stay zero, and the array is always 512 bytes.
		ByteBuffer b = ByteBuffer.allocate(512).order(order);
		b.put(order == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
		b.put(order == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
		// The magic number 42 is written in the chosen order, then IFD0 starts at offset 8, right
		// after the header.
		b.putShort((short) 42).putInt(8);
		// This entry count must match the seven entries written below it.
		b.putShort((short) 7);
		entries(b, 256, 3, 1, 64);
		entries(b, 257, 3, 1, 48);
		entries(b, 258, 3, 1, 16);
		entries(b, 262, 3, 1, 32803);
		// The make is ASCII of 8 bytes including the terminating zero, too long to fit inline, so
		// its value field holds offset 200.
		b.putShort((short) 271).putShort((short) 2).putInt(8).putInt(200);
		// Four BYTE values fit inline; 0, 1, 1, 2 are the TIFF/EP colour codes read back as RGGB.
		b.putShort((short) 33422).putShort((short) 1).putInt(4).put(new byte[] { 0, 1, 1, 2 });
		b.putShort((short) 34665).putShort((short) 4).putInt(1).putInt(300);
		// A zero next-IFD offset ends the chain after IFD0.
		b.putInt(0);
		b.position(200);
		b.put("TESTCAM\0".getBytes());
		b.position(300);
		b.putShort((short) 1);
		// ExposureTime is a RATIONAL stored at 400 as 1 / 50 = 0.02.
		b.putShort((short) 33434).putShort((short) 5).putInt(1).putInt(400);
		b.putInt(0);
		b.position(400);
		b.putInt(1).putInt(50);
		return b.array();
	}

	private static void entries(ByteBuffer b, int tag, int type, int count, int value)
	{
		// The SHORT value fills the first two bytes of the 4-byte value field, padded by a zero
		// short, which keeps it correct in both byte orders.
		b.putShort((short) tag).putShort((short) type).putInt(count).putShort((short) value).putShort((short) 0);
	}

	@Test
	void readsSizeCfaCameraAndExposureInBothByteOrders() throws Exception
	{
		for (ByteOrder order : new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN })
		{
			File f = dir.resolve("cfa-" + order + ".tif").toFile();
			Files.write(f.toPath(), cfaTiff(order));
			assertEquals("TIFF image", FileTypes.describeFile(f));
			TiffMetadata t = new TiffMetadata();
			t.load(f);
			assertTrue(t.isValid());
			assertArrayEquals(new int[] { 64, 48 }, t.getDimensions());
			assertEquals("16b GRAY", t.getPixelFormat());
			assertEquals("RGGB", t.getEncoded());
			assertEquals("TESTCAM", t.getCameraMake());
			assertEquals(0.02, t.getExposureTime(), 1e-9);
		}
	}

	@Test
	void truncatedTiffIsInvalid() throws Exception
	{
		File f = dir.resolve("cut.tif").toFile();
		byte[] whole = cfaTiff(ByteOrder.LITTLE_ENDIAN);
		// 40 bytes hold the header, the entry count and only two and a half entries.
		Files.write(f.toPath(), java.util.Arrays.copyOf(whole, 40));
		TiffMetadata t = new TiffMetadata();
		t.load(f);
		// load returns normally here; the damage shows only through isValid.
		assertFalse(t.isValid());
	}
}
