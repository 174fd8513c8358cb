package unnamed;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads TIFF values in the byte order of the file. The order is the mark read by readByteOrder:
 * LITTLE_ENDIAN ("II") or BIG_ENDIAN ("MM").
 */
public class TiffReadUtil
{
	public static final short LITTLE_ENDIAN = 0x4949;
	public static final short BIG_ENDIAN = 0x4D4D;

	/** Byte sizes of the TIFF field types 1 to 13, by type number. */
	public static final int[] TYPE_SIZES = { 1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4 };

	public static short readByteOrder(SeekableStream in) throws IOException
	{
		int order = (readByte(in) << 8) | readByte(in);
		if (order != LITTLE_ENDIAN && order != BIG_ENDIAN) throw new IOException("not a TIFF byte order");
		return (short) order;
	}

	private static int readByte(SeekableStream in) throws IOException
	{
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	public static int readInt(SeekableStream in, short order) throws IOException
	{
		int b0 = readByte(in), b1 = readByte(in), b2 = readByte(in), b3 = readByte(in);
		if (order == LITTLE_ENDIAN) return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
		return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
	}

	/** A 16-bit value; callers mask it with 0xFFFF where it is unsigned. */
	public static short readValue(SeekableStream in, short order) throws IOException
	{
		int b0 = readByte(in), b1 = readByte(in);
		if (order == LITTLE_ENDIAN) return (short) (b0 | (b1 << 8));
		return (short) ((b0 << 8) | b1);
	}

	/** One value of the given field type; a rational gives its integer quotient. */
	public static int readValue(short type, SeekableStream in, short order) throws IOException
	{
		switch (type)
		{
			case 3: return readValue(in, order) & 0xFFFF;
			case 8: return readValue(in, order);
			case 4: case 9: case 13: return readInt(in, order);
			case 6: return (byte) readByte(in);
			case 5: case 10:
			{
				int num = readInt(in, order), den = readInt(in, order);
				if (type == 5) return den == 0 ? 0 : (int) ((num & 0xFFFFFFFFL) / (den & 0xFFFFFFFFL));
				return den == 0 ? 0 : num / den;
			}
			case 11: return (int) Float.intBitsToFloat(readInt(in, order));
			case 12: return (int) readDouble(in, order);
			default: return readByte(in);
		}
	}

	/** One value of the given field type as a double; rationals are divided out. */
	public static double readDouble(short type, SeekableStream in, short order) throws IOException
	{
		switch (type)
		{
			case 4: return readInt(in, order) & 0xFFFFFFFFL;
			case 5: case 10:
			{
				long num = readInt(in, order), den = readInt(in, order);
				if (type == 5) { num &= 0xFFFFFFFFL; den &= 0xFFFFFFFFL; }
				return den == 0 ? 0.0 : (double) num / den;
			}
			case 11: return Float.intBitsToFloat(readInt(in, order));
			case 12: return readDouble(in, order);
			default: return readValue(type, in, order);
		}
	}

	private static double readDouble(SeekableStream in, short order) throws IOException
	{
		long hi = readInt(in, order) & 0xFFFFFFFFL, lo = readInt(in, order) & 0xFFFFFFFFL;
		return Double.longBitsToDouble(order == LITTLE_ENDIAN ? (lo << 32) | hi : (hi << 32) | lo);
	}

	/** n values as text: ASCII up to its first NUL, anything else separated by spaces. */
	public static String readValues(short type, int n, SeekableStream in, short order) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		if (type == 2)
		{
			for (int i = 0; i < n; i++)
			{
				int c = readByte(in);
				if (c == 0) break;
				sb.append((char) c);
			}
			return sb.toString().trim();
		}
		for (int i = 0; i < n; i++)
		{
			if (i > 0) sb.append(' ');
			if (type == 5 || type == 10 || type == 11 || type == 12) sb.append((float) readDouble(type, in, order));
			else sb.append(readValue(type, in, order));
		}
		return sb.toString();
	}

	public static int readNextIfdOffset(SeekableStream in, short order) throws IOException
	{
		return readInt(in, order);
	}
}
