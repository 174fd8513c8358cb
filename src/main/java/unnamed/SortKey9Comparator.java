package unnamed;

/**
 * Sort key 9: the order of SortKey7Comparator ({Integer row, Double key} pairs, largest first for direction 1).
 */
class SortKey9Comparator extends SortKey7Comparator
{
	SortKey9Comparator(ConstructFrameDetailsListWorker worker)
	{
		super(worker);
	}
}
