package unnamed;

import java.util.Comparator;

/**
 * Sort key 2 of the frame table (ISO or gain, column 3): orders whole rows, ascending for direction 1 and
 * descending for -1.
 */
class SortKey2Comparator implements Comparator<Object[]>
{
	final ConstructFrameDetailsListWorker worker;

	SortKey2Comparator(ConstructFrameDetailsListWorker worker)
	{
		this.worker = worker;
	}

	@Override
	public int compare(Object[] a, Object[] b)
	{
		return worker.t.sortDirection * Double.compare(((Number) a[3]).doubleValue(), ((Number) b[3]).doubleValue());
	}
}
