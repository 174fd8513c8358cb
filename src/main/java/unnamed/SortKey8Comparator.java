package unnamed;

import java.util.Comparator;

/**
 * Sort key 8: orders {Integer row, Double key} pairs, smallest first for direction 1 and the other way
 * for -1, so the rows given the placeholder key (-1 or Double.MAX_VALUE) come last.
 */
class SortKey8Comparator implements Comparator<Object[]>
{
	final ConstructFrameDetailsListWorker worker;

	SortKey8Comparator(ConstructFrameDetailsListWorker worker)
	{
		this.worker = worker;
	}

	@Override
	public int compare(Object[] a, Object[] b)
	{
		return worker.t.sortDirection * Double.compare((Double) a[1], (Double) b[1]);
	}
}
