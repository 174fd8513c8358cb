package unnamed;

/**
 * Snapshots of the shared tables for a reader that must not see later changes: new arrays that
 * hold the same cell objects (so File cells can still be matched with ==). A null table gives
 * null.
 */
public class FrameTableReader
{
	public static Object[] read(Object[] table)
	{
		return table == null ? null : table.clone();
	}

	public static Object[][] read(Object[][] table)
	{
		if (table == null) return null;
		Object[][] copy = new Object[table.length][];
		for (int i = 0; i < table.length; i++) copy[i] = table[i] == null ? null : table[i].clone();
		return copy;
	}

	public static Object[][][] read(Object[][][] table)
	{
		if (table == null) return null;
		Object[][][] copy = new Object[table.length][][];
		for (int i = 0; i < table.length; i++) copy[i] = read(table[i]);
		return copy;
	}

	public static Object[][] toRows(Object[][] table)
	{
		return read(table);
	}
}
