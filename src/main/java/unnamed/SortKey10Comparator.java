package unnamed;

/**
 * Sort key 10: the order of SortKey7Comparator ({Integer row, Double key} pairs, largest first for direction 1).
 */
class SortKey10Comparator extends SortKey7Comparator
{
	SortKey10Comparator(ConstructFrameDetailsListWorker worker)
	{
		super(worker);
	}
}
