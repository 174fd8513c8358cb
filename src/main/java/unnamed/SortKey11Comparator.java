package unnamed;

/**
 * Sort key 11: the order of SortKey5Comparator ({Integer row, Double key} pairs, smallest first for direction 1).
 */
class SortKey11Comparator extends SortKey5Comparator
{
	SortKey11Comparator(ConstructFrameDetailsListWorker worker)
	{
		super(worker);
	}
}
