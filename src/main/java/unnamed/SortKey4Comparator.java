package unnamed;

import java.util.Comparator;

/**
 * Sort key 4 (star count): orders {row, key} pairs, largest first for direction 1 and smallest
 * first for -1, so the rows without a count (placeholder -1 or Integer.MAX_VALUE) come last.
 */
class SortKey4Comparator implements Comparator<int[]>
{
	final ConstructFrameDetailsListWorker worker;

	SortKey4Comparator(ConstructFrameDetailsListWorker worker)
	{
		this.worker = worker;
	}

	@Override
	public int compare(int[] a, int[] b)
	{
		return worker.t.sortDirection * Integer.compare(b[1], a[1]);
	}
}
