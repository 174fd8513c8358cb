package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import java.util.Comparator;

/**
 * Orders frame table rows by the channel and session names that ExecutorHub.fileInfo holds for
 * their files, then by file path, so the frames of one channel and session stand together.
 */
class FrameTableSecondaryComparator implements Comparator<Object[]>
{
	private final Map<String, String> keys = new HashMap<>();

	FrameTableSecondaryComparator(ConstructFrameDetailsListWorker worker)
	{
		Object[][] info = FrameTableReader.read(ExecutorHub.fileInfo);
		for (Object[] entry : info)
		{
			keys.put(((File) entry[0]).toString(), String.join(" ", names(entry[1])) + "\u0000" + String.join(" ", names(entry[2])));
		}
	}

	private static String[] names(Object o)
	{
		return o == null ? new String[0] : (String[]) o;
	}

	@Override
	public int compare(Object[] a, Object[] b)
	{
		String ka = keys.getOrDefault(a[2].toString(), ""), kb = keys.getOrDefault(b[2].toString(), "");
		int c = ka.compareTo(kb);
		return c != 0 ? c : a[2].toString().compareTo(b[2].toString());
	}
}
