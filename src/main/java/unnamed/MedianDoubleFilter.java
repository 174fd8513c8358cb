package unnamed;

import java.util.stream.IntStream;

import javax.swing.SwingWorker;

/**
 * A 2-D median filter over a double plane (row by row, width x height): every value becomes the
 * median of the kernelWidth x kernelHeight window around it; at the edges the window holds only
 * the values inside the plane. The result is written into the array handed in, which get() and
 * getResult() return. With parallel set the rows are spread over the common pool.
 */
class MedianDoubleFilter extends SwingWorker<Object, Void> {

	private double[] data;
	private final int width, height, kernelWidth, kernelHeight;
	private final boolean parallel;

	MedianDoubleFilter(double[] data, int width, int height, int kernelWidth, int kernelHeight, boolean parallel) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.kernelWidth = kernelWidth;
		this.kernelHeight = kernelHeight;
		this.parallel = parallel;
	}

	@Override
	protected Object doInBackground() {
		double[] source = data.clone();
		double[] target = data;
		int rx = kernelWidth / 2, ry = kernelHeight / 2;
		IntStream rows = IntStream.range(0, height);
		(parallel ? rows.parallel() : rows).forEach(y -> {
			if (isCancelled()) return;
			double[] window = new double[kernelWidth * kernelHeight];
			int top = Math.max(0, y - ry), bottom = Math.min(height - 1, y + ry);
			for (int x = 0; x < width; x++) {
				int left = Math.max(0, x - rx), right = Math.min(width - 1, x + rx);
				int n = 0;
				for (int v = top; v <= bottom; v++) {
					int row = v * width;
					for (int u = left; u <= right; u++) {
						window[n++] = source[row + u];
					}
				}
				target[y * width + x] = median(window, n);
			}
		});
		return target;
	}

	/** The filtered plane. */
	double[] getResult() {
		return data;
	}

	void release() {
		data = null;
	}

	/** Median of the first n values (mean of the middle two for even n); reorders them. */
	private static double median(double[] a, int n) {
		int k = n / 2;
		int lo = 0, hi = n - 1;
		while (lo < hi) {
			double pivot = a[(lo + hi) >>> 1];
			int i = lo, j = hi;
			while (i <= j) {
				while (a[i] < pivot) i++;
				while (a[j] > pivot) j--;
				if (i <= j) {
					double t = a[i];
					a[i++] = a[j];
					a[j--] = t;
				}
			}
			if (k <= j) hi = j;
			else if (k >= i) lo = i;
			else break;
		}
		if ((n & 1) == 1) return a[k];
		// a[0..k-1] are all <= a[k]: the lower middle value is their largest
		double lower = a[0];
		for (int i = 1; i < k; i++) {
			if (a[i] > lower) lower = a[i];
		}
		return (lower + a[k]) / 2.0;
	}
}
