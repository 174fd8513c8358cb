package unnamed;

import java.util.Comparator;

/**
 * Sort key 3 of the frame table (exposure, column 4): orders whole rows, ascending for direction 1 and
 * descending for -1.
 */
class SortKey3Comparator implements Comparator<Object[]>
{
	final ConstructFrameDetailsListWorker worker;

	SortKey3Comparator(ConstructFrameDetailsListWorker worker)
	{
		this.worker = worker;
	}

	@Override
	public int compare(Object[] a, Object[] b)
	{
		return worker.t.sortDirection * Double.compare(((Number) a[4]).doubleValue(), ((Number) b[4]).doubleValue());
	}
}
