package unnamed;

import java.util.Comparator;

/**
 * Sort key 0 of the frame table (file name): orders whole rows, ascending for direction 1 and
 * descending for -1.
 */
class SortKey0Comparator implements Comparator<Object[]>
{
	final ConstructFrameDetailsListWorker worker;

	SortKey0Comparator(ConstructFrameDetailsListWorker worker)
	{
		this.worker = worker;
	}

	@Override
	public int compare(Object[] a, Object[] b)
	{
		return worker.t.sortDirection * a[2].toString().compareTo(b[2].toString());
	}
}
