/*
 * Reverses Float.compareTo on index 1 of two Object[] rows, giving a descending sort by weight; a
 * non-Float or missing index 1 throws.
 */
package unnamed;

import java.util.Comparator;

class StarWeightComparator implements Comparator {

	final LightsToStackWorker worker;

	StarWeightComparator(LightsToStackWorker worker) {
		super();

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
