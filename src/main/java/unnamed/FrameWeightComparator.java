/*
 * Orders two-element rows by the Float weight at index 1, largest first, by negating
 * Float.compareTo; index 0 is never read.
 */
package unnamed;

import java.util.Comparator;

class FrameWeightComparator implements Comparator {

	final LightsToStackWorker worker;

	FrameWeightComparator(LightsToStackWorker worker) {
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
