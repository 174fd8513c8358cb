package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

class FileMapperTest {

	@Test
	void framesRoundTripAsUnsignedFloatsAndWritesStopAtTheFrameEnd() {
		FileMapper map = new FileMapper("test", 2, 4, DataBuffer.TYPE_USHORT, 4, false, null);
		assertTrue(map.mapped);
		map.writeShorts(0, new short[] { 1, 2, (short) 65535, 4 }, 0);
		// a block that runs past the end of frame 1 is cut off there, frame 0 stays untouched
		map.writeFloatsAsShorts(2, new float[] { 70000f, 9.6f, 5f }, 1);
		float[] f0 = new float[4];
		float[] f1 = new float[4];
		map.readSlice(0, 4, 0, f0);
		map.readSlice(0, 4, 1, f1);
		assertArrayEquals(new float[] { 1, 2, 65535, 4 }, f0);
		assertArrayEquals(new float[] { 0, 0, 65535, 10 }, f1);
		// a second mapper over the same mapping sees the frames without copying them
		FileMapper shared = new FileMapper("test2", 1, 4, DataBuffer.TYPE_USHORT, 4, true,
				new Object[][] { { 1, map.getMapping() } });
		float[] again = new float[4];
		shared.readSlice(0, 4, 0, again);
		assertArrayEquals(f1, again);
		shared.release();
		map.close();
	}
}
