package unnamed;

import java.util.Arrays;

import talbeVik.TalbeVik;

/**
 * Outlier rejection of the samples of one pixel over the frames of an integration. A sample of 0
 * is "no data" and never survives. The filter is one of TalbeVik.rejectionFilters: [0] none,
 * [1] sigma clip (around the mean), [2] winsorized sigma clip, [3] median kappa sigma clip (around
 * the median), [4] linear fit clip (around a line fitted to the sorted samples). Samples below
 * centre − kappaLow·σ or above centre + kappaHigh·σ are dropped, repeated until nothing changes;
 * fewer than three samples are kept as they are.
 *
 * start/finish bracket one integration and hold what the local normalization rejection
 * (LncRejectionWorker) measured: with lnRejection set, samples are compared after moving each
 * frame's local background level onto the reference frame's level at the same place.
 */
public final class OutlierRejection {

	private static float[][][] localLevels;
	private static int[] grid;
	private static double[][] frameLevels;
	private static double[] offsets;

	private OutlierRejection() {
	}

	/**
	 * lnResults is LncRejectionWorker's result ({float[frame][band][cell] local levels,
	 * int[]{columns, rows, cell width, cell height}}) or null; levels[frame][band] and
	 * refOffsets[band] are the global levels and the reference level.
	 */
	public static synchronized void start(Object[] lnResults, double[][] levels, double[] refOffsets) {
		localLevels = lnResults == null ? null : (float[][][]) lnResults[0];
		grid = lnResults == null ? null : (int[]) lnResults[1];
		frameLevels = levels;
		offsets = refOffsets;
	}

	public static synchronized void finish() {
		localLevels = null;
		grid = null;
		frameLevels = null;
		offsets = null;
	}

	/**
	 * samples[f] = {value, weight} of frame f. Returns the surviving {value, weight} pairs, or null
	 * when none survive. diffractionIndex > 0 protects bright structure: the high kappa is widened
	 * by the index and samples at or above the saturation level are kept (inferred meaning).
	 */
	public static float[][] reject(String filter, float[][] samples, float kappaLow, float kappaHigh, boolean lnRejection,
			int diffractionIndex, boolean statistics, float[][] scratch, float[][] previous, float[][] deltas, int band,
			int column, int row, float saturation) {
		int n = samples.length;
		float[] values = new float[n];
		int[] frameOf = new int[n];
		int k = 0;
		for (int f = 0; f < n; f++) {
			float v = samples[f][0];
			if (v != 0) {
				values[k] = lnRejection ? normalized(v, f, band, column, row) : v;
				frameOf[k++] = f;
			}
		}
		float kHigh = diffractionIndex > 0 ? kappaHigh + diffractionIndex : kappaHigh;
		boolean[] keep = clip(filter, values, k, kappaLow, kHigh);
		int kept = 0;
		for (int i = 0; i < k; i++) {
			if (!keep[i] && diffractionIndex > 0 && saturation > 0 && samples[frameOf[i]][0] >= saturation) {
				keep[i] = true;
			}
			if (keep[i]) kept++;
		}
		if (kept == 0) {
			return null;
		}
		float[][] out = (previous != null && previous.length == kept) ? previous : new float[kept][2];
		int j = 0;
		for (int i = 0; i < k; i++) {
			if (keep[i]) {
				out[j][0] = samples[frameOf[i]][0];
				out[j][1] = samples[frameOf[i]][1];
				j++;
			}
		}
		return out;
	}

	/** The same for plain values: returns the surviving values, or null when none survive. */
	public static float[] reject(String filter, float[] samples, float kappaLow, float kappaHigh, boolean statistics,
			float[] scratch, float[] previous, float[] scratch2) {
		float[] values = new float[samples.length];
		int k = 0;
		for (float v : samples) {
			if (v != 0) values[k++] = v;
		}
		boolean[] keep = clip(filter, values, k, kappaLow, kappaHigh);
		int kept = 0;
		for (int i = 0; i < k; i++) {
			if (keep[i]) kept++;
		}
		if (kept == 0) {
			return null;
		}
		float[] out = (previous != null && previous.length == kept) ? previous : new float[kept];
		int j = 0;
		for (int i = 0; i < k; i++) {
			if (keep[i]) out[j++] = values[i];
		}
		return out;
	}

	/**
	 * Kappa-sigma clip of the values of a plane (context: what is clipped, one of
	 * TalbeVik.rejectionContexts; the clip is the same for each). Values below centre − kappaLow·σ
	 * or above centre + kappaHigh·σ are dropped, at most maxIterations times or until nothing
	 * changes; the centre is the median (aroundMedian) or the mean. Returns the survivors in
	 * ascending order, or null when none survive.
	 */
	public static double[] reject(String context, double[] values, int maxIterations, double kappaLow, double kappaHigh,
			boolean aroundMedian) {
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		int lo = 0, hi = sorted.length;
		for (int it = 0; it < maxIterations && hi - lo >= 3; it++) {
			int n = hi - lo, mid = lo + n / 2;
			double centre = 0;
			if (aroundMedian) {
				centre = (n & 1) == 1 ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2.0;
			} else {
				for (int i = lo; i < hi; i++) centre += sorted[i];
				centre /= n;
			}
			double s = 0;
			for (int i = lo; i < hi; i++) s += (sorted[i] - centre) * (sorted[i] - centre);
			double sigma = Math.sqrt(s / n);
			int newLo = lo, newHi = hi;
			while (newLo < newHi && sorted[newLo] < centre - kappaLow * sigma) newLo++;
			while (newHi > newLo && sorted[newHi - 1] > centre + kappaHigh * sigma) newHi--;
			if (newLo == lo && newHi == hi) break;
			lo = newLo;
			hi = newHi;
		}
		return lo == hi ? null : Arrays.copyOfRange(sorted, lo, hi);
	}

	/** Value of frame f moved from its own local level onto the reference level at that place. */
	private static float normalized(float v, int f, int band, int column, int row) {
		if (localLevels != null && grid != null) {
			int cx = Math.min(column / grid[2], grid[0] - 1);
			int cy = Math.min(row / grid[3], grid[1] - 1);
			int cell = cy * grid[0] + cx;
			return v - localLevels[f][band][cell] + localLevels[0][band][cell];
		}
		if (frameLevels != null && offsets != null) {
			return (float) (v - frameLevels[f][band] + offsets[band]);
		}
		return v;
	}

	/** Which of the first n values survive the filter. */
	static boolean[] clip(String filter, float[] values, int n, float kappaLow, float kappaHigh) {
		boolean[] keep = new boolean[n];
		Arrays.fill(keep, true);
		int mode = Arrays.asList(TalbeVik.rejectionFilters).indexOf(filter);
		if (mode <= 0 || n < 3) {
			return keep;
		}
		int kept = n;
		boolean changed = true;
		while (changed && kept >= 3) {
			changed = false;
			float[] live = new float[kept];
			int[] at = new int[kept];
			int j = 0;
			for (int i = 0; i < n; i++) {
				if (keep[i]) {
					at[j] = i;
					live[j++] = values[i];
				}
			}
			float[] low = new float[kept];
			float[] high = new float[kept];
			bounds(mode, live, kappaLow, kappaHigh, low, high);
			for (j = 0; j < kept; j++) {
				if (live[j] < low[j] || live[j] > high[j]) {
					keep[at[j]] = false;
					changed = true;
				}
			}
			int left = 0;
			for (boolean b : keep) {
				if (b) left++;
			}
			kept = left;
		}
		return keep;
	}

	/** Lower and upper limit of each live value for the given filter mode. */
	private static void bounds(int mode, float[] live, float kappaLow, float kappaHigh, float[] low, float[] high) {
		int n = live.length;
		if (mode == 4) {
			// linear fit clip: a line through the sorted values, sigma = mean absolute deviation
			Integer[] order = new Integer[n];
			for (int i = 0; i < n; i++) order[i] = i;
			Arrays.sort(order, (a, b) -> Float.compare(live[a], live[b]));
			double sx = 0, sy = 0, sxx = 0, sxy = 0;
			for (int r = 0; r < n; r++) {
				double y = live[order[r]];
				sx += r;
				sy += y;
				sxx += (double) r * r;
				sxy += r * y;
			}
			double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
			double intercept = (sy - slope * sx) / n;
			double sigma = 0;
			for (int r = 0; r < n; r++) {
				sigma += Math.abs(live[order[r]] - (intercept + slope * r));
			}
			sigma /= n;
			for (int r = 0; r < n; r++) {
				double fit = intercept + slope * r;
				low[order[r]] = (float) (fit - kappaLow * sigma);
				high[order[r]] = (float) (fit + kappaHigh * sigma);
			}
			return;
		}
		double center;
		double sigma;
		if (mode == 1) {
			double sum = 0;
			for (float v : live) sum += v;
			center = sum / n;
			sigma = deviation(live, center);
		} else {
			center = StatsUtil.median(live, true);
			sigma = deviation(live, center);
			if (mode == 2) {
				// winsorized: values beyond 1.5 sigma are pulled in to that limit and sigma is
				// measured again (1.134 corrects for the clipped tails), until it settles
				float[] w = new float[n];
				for (int it = 0; it < 10 && sigma > 0; it++) {
					for (int i = 0; i < n; i++) {
						w[i] = (float) Math.max(center - 1.5 * sigma, Math.min(center + 1.5 * sigma, live[i]));
					}
					double next = 1.134 * deviation(w, center);
					if (Math.abs(next - sigma) < 0.0005 * sigma) {
						sigma = next;
						break;
					}
					sigma = next;
				}
			}
		}
		Arrays.fill(low, (float) (center - kappaLow * sigma));
		Arrays.fill(high, (float) (center + kappaHigh * sigma));
	}

	private static double deviation(float[] v, double center) {
		double s = 0;
		for (float x : v) s += (x - center) * (x - center);
		return Math.sqrt(s / v.length);
	}
}
