/*
 * Compares ranking rows by the Float at index 1, reversed, so Arrays.sort puts the largest weight
 * first; equal weights compare as zero and keep their order.
 */
package unnamed;

import java.util.Comparator;

class RegisteredStarWeightComparator implements Comparator {

	final LightsToStackWorker worker;

	RegisteredStarWeightComparator(LightsToStackWorker worker) {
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
