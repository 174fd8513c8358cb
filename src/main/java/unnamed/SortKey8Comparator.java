package unnamed;

/**
 * Sort key 8: the order of SortKey5Comparator ({Integer row, Double key} pairs, smallest first for direction 1).
 */
class SortKey8Comparator extends SortKey5Comparator
{
	SortKey8Comparator(ConstructFrameDetailsListWorker worker)
	{
		super(worker);
	}
}
