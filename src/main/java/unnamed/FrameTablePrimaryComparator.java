package unnamed;

import talbeVik.TalbeVik;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders frame table rows by frame type, in the order of TalbeVik.FRAME_TYPES. Rows of one type
 * keep their order (the sort is stable), which FrameTableSecondaryComparator has set.
 */
class FrameTablePrimaryComparator implements Comparator<Object[]>
{
	FrameTablePrimaryComparator(ConstructFrameDetailsListWorker worker)
	{
	}

	/** The index of the row's type in FRAME_TYPES; -1 if it is none of them. */
	static int typeIndex(Object[] row)
	{
		return Arrays.asList(TalbeVik.FRAME_TYPES).indexOf(ExecutorHub.frameType(row[1].toString()));
	}

	/** Frame type first, then file path. */
	static int typeOrder(Object[] a, Object[] b)
	{
		int c = Integer.compare(typeIndex(a), typeIndex(b));
		return c != 0 ? c : a[2].toString().compareTo(b[2].toString());
	}

	@Override
	public int compare(Object[] a, Object[] b)
	{
		return Integer.compare(typeIndex(a), typeIndex(b));
	}
}
