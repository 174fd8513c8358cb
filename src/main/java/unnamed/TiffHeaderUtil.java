package unnamed;

import java.io.IOException;

/**
 * The TIFF header: a byte order mark "II" or "MM" at offset 0, then the magic number 42.
 */
public class TiffHeaderUtil
{
	/** The offset of the magic number. */
	public static long readHeaderOffset(FileByteSource s) throws IOException
	{
		return 2L;
	}

	/** The unsigned short at offset, in the byte order of the header; -1 if there is no mark. */
	public static int readShortAt(FileByteSource s, long offset) throws IOException
	{
		s.seek(0);
		int b0 = s.readByte() & 0xFF;
		int b1 = s.readByte() & 0xFF;
		s.seek(offset);
		int lo = s.readByte() & 0xFF;
		int hi = s.readByte() & 0xFF;
		if (b0 == 'I' && b1 == 'I') return lo | (hi << 8);
		if (b0 == 'M' && b1 == 'M') return (lo << 8) | hi;
		return -1;
	}
}
