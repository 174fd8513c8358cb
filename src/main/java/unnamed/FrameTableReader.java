package unnamed;

/**
 * Snapshots of the shared tables for a reader that must not see later changes: DoubleArrays.copy
 * under the names these readers use (new arrays, the same cell objects; null gives null).
 */
public class FrameTableReader
{
	public static Object[] read(Object[] table)
	{
		return DoubleArrays.copy(table);
	}

	public static Object[][] read(Object[][] table)
	{
		return DoubleArrays.copy(table);
	}

	public static Object[][][] read(Object[][][] table)
	{
		return DoubleArrays.copy(table);
	}

	public static Object[][] toRows(Object[][] table)
	{
		return DoubleArrays.copy(table);
	}
}
