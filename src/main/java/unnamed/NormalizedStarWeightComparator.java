/*
 * Sorts ranking rows by their Float weight at index 1 in descending order; negating
 * Float.compareTo puts higher weights first and NaN before all numbers.
 */
package unnamed;

import java.util.Comparator;

class NormalizedStarWeightComparator implements Comparator {

	final LightsToStackWorker worker;

	NormalizedStarWeightComparator(LightsToStackWorker worker) {
		this.worker = worker;
	}

	public int compareWeights(Object[] first, Object[] second) {
		return -((Float) first[1]).compareTo((Float) second[1]);
	}

	@Override
	public int compare(Object obja, Object objb) {
		return compareWeights((Object[]) obja, (Object[]) objb);
	}
}
