package unnamed;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * Estimates the standard deviation of the Gaussian noise of a plane by the multiresolution
 * support method. An à trous wavelet transform (B3 spline, four layers) splits the plane; the
 * first estimate is the 3-sigma clipped deviation of the first layer over that layer's share of
 * unit noise. With multiresolutionSupport set, the estimate is then refined: the support is every
 * pixel with a coefficient beyond 3 sigma of its layer's noise in any layer, and sigma is measured
 * again from the plane minus its last smooth layer over the pixels outside the support, until it
 * settles. The plane is data (frame and band are not read). get() returns {double[]{sigma}}.
 */
class MultiResolutionSupportGaussianNoiseEstimateWorker extends SwingWorker<Object, Void> {

	// deviation of the layers 1..4 of the B3 spline à trous transform of unit Gaussian noise
	private static final double[] LAYER_NOISE = { 0.889, 0.200, 0.086, 0.041 };
	private static final double K = 3.0;

	private final double[] data;
	private final int width, height;
	private final boolean multiresolutionSupport;

	MultiResolutionSupportGaussianNoiseEstimateWorker(Object frame, double[] data, int width, int height, int band,
			boolean multiresolutionSupport) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.multiresolutionSupport = multiresolutionSupport;
	}

	@Override
	protected Object doInBackground() {
		double[] plane = data;
		int size = width * height;
		double[][] layers = new double[LAYER_NOISE.length][];
		double[] smooth = plane;
		for (int j = 0; j < layers.length; j++) {
			double[] next = smoothB3(smooth, 1 << j);
			layers[j] = new double[size];
			for (int i = 0; i < size; i++) layers[j][i] = smooth[i] - next[i];
			smooth = next;
			if (isCancelled()) return null;
		}
		double[] kept = OutlierRejection.reject(TalbeVik.rejectionContexts[1], layers[0], 10, K, K, false);
		double sigma = kept == null ? 0.0 : deviation(kept) / LAYER_NOISE[0];
		for (int it = 0; multiresolutionSupport && it < 20 && sigma > 0; it++) {
			double sum = 0, sum2 = 0;
			int n = 0;
			for (int i = 0; i < size; i++) {
				boolean significant = false;
				for (int j = 0; j < layers.length && !significant; j++) {
					significant = Math.abs(layers[j][i]) >= K * sigma * LAYER_NOISE[j];
				}
				if (!significant) {
					double r = plane[i] - smooth[i];
					sum += r;
					sum2 += r * r;
					n++;
				}
			}
			if (n < 2) break;
			double mean = sum / n;
			double next = Math.sqrt(Math.max(0.0, sum2 / n - mean * mean));
			boolean settled = Math.abs(next - sigma) <= 1e-4 * next;
			sigma = next;
			if (settled || isCancelled()) break;
		}
		return new Object[] { new double[] { sigma } };
	}

	/** One à trous step: the separable kernel (1,4,6,4,1)/16 with holes of `step`, mirrored edges. */
	private double[] smoothB3(double[] in, int step) {
		double[] rows = new double[in.length];
		double[] out = new double[in.length];
		for (int y = 0; y < height; y++) {
			int r = y * width;
			for (int x = 0; x < width; x++) {
				rows[r + x] = (6 * in[r + x] + 4 * (in[r + mirror(x - step, width)] + in[r + mirror(x + step, width)])
						+ in[r + mirror(x - 2 * step, width)] + in[r + mirror(x + 2 * step, width)]) / 16.0;
			}
		}
		for (int y = 0; y < height; y++) {
			int up1 = mirror(y - step, height) * width, down1 = mirror(y + step, height) * width;
			int up2 = mirror(y - 2 * step, height) * width, down2 = mirror(y + 2 * step, height) * width;
			for (int x = 0; x < width; x++) {
				out[y * width + x] = (6 * rows[y * width + x] + 4 * (rows[up1 + x] + rows[down1 + x]) + rows[up2 + x]
						+ rows[down2 + x]) / 16.0;
			}
		}
		return out;
	}

	private static int mirror(int i, int n) {
		if (i < 0) i = -i;
		if (i >= n) i = 2 * (n - 1) - i;
		return Math.max(0, Math.min(n - 1, i));
	}

	private static double deviation(double[] v) {
		double mean = 0;
		for (double x : v) mean += x;
		mean /= v.length;
		double s = 0;
		for (double x : v) s += (x - mean) * (x - mean);
		return Math.sqrt(s / v.length);
	}
}
