package unnamed;

/**
 * Sort key 6: the order of SortKey5Comparator ({Integer row, Double key} pairs, smallest first for direction 1).
 */
class SortKey6Comparator extends SortKey5Comparator
{
	SortKey6Comparator(ConstructFrameDetailsListWorker worker)
	{
		super(worker);
	}
}
