package unnamed;

import java.util.Comparator;

/**
 * Sort key 1 of the frame table (frame type, then file name): orders whole rows, ascending for direction 1 and
 * descending for -1.
 */
class SortKey1Comparator implements Comparator<Object[]>
{
	final ConstructFrameDetailsListWorker worker;

	SortKey1Comparator(ConstructFrameDetailsListWorker worker)
	{
		this.worker = worker;
	}

	@Override
	public int compare(Object[] a, Object[] b)
	{
		return worker.t.sortDirection * FrameTablePrimaryComparator.typeOrder(a, b);
	}
}
