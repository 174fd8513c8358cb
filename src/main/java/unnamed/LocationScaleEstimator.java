package unnamed;

import java.awt.image.Raster;
import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Robust location (median) and scale (MAD × 1.4826) of every band of a frame (slot 1), over the
 * whole image and on a grid of n × n cells. Samples of 0 are "no data" and left out. get() returns
 * {location per band, scale per band} of the whole image; getResult() returns {double[band][cell]
 * location, double[band][cell] scale, Integer n} of the grid (NaN for a cell without data).
 */
class LocationScaleEstimator extends SwingWorker<double[][], Void> {

	/** At most this many samples are taken from one cell or image (evenly spaced). */
	private static final int MAX_SAMPLES = 65536;

	private Object[] frame;
	private final int cells;
	private Object[] result;

	LocationScaleEstimator(Object[] frame, Object scaleParameters, String distribution, String method, boolean perBand,
			int cells, int first, int last, boolean logarithmic, int iterations, int[][] sampleGrid, boolean apply) {
		this.frame = frame;
		this.cells = Math.max(1, cells);
	}

	@Override
	protected double[][] doInBackground() {
		Raster raster = ((java.awt.image.BufferedImage) this.frame[1]).getRaster();
		int w = raster.getWidth();
		int h = raster.getHeight();
		int bands = raster.getNumBands();
		double[][] whole = new double[2][bands];
		double[][] location = new double[bands][];
		double[][] scale = new double[bands][];
		float[] plane = new float[w * h];
		for (int b = 0; b < bands; b++) {
			if (isCancelled()) return null;
			raster.getSamples(0, 0, w, h, b, plane);
			double[][] all = levels(plane, w, h, 1);
			whole[0][b] = all[0][0];
			whole[1][b] = all[1][0];
			double[][] grid = levels(plane, w, h, this.cells);
			location[b] = grid[0];
			scale[b] = grid[1];
		}
		this.result = new Object[] { location, scale, this.cells };
		return whole;
	}

	/** {location[cell], scale[cell]} of a plane on an n × n grid, cells in rows. */
	static double[][] levels(float[] plane, int width, int height, int n) {
		double[][] out = new double[2][n * n];
		for (int cy = 0; cy < n; cy++) {
			for (int cx = 0; cx < n; cx++) {
				int x0 = cx * width / n, x1 = (cx + 1) * width / n;
				int y0 = cy * height / n, y1 = (cy + 1) * height / n;
				long size = (long) (x1 - x0) * (y1 - y0);
				int step = (int) Math.max(1, size / MAX_SAMPLES);
				float[] samples = new float[(int) Math.min(size, MAX_SAMPLES + 1L)];
				int k = 0;
				long i = 0;
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++, i++) {
						if (i % step != 0 || k == samples.length) continue;
						float v = plane[y * width + x];
						if (v != 0) samples[k++] = v;
					}
				}
				int cell = cy * n + cx;
				if (k == 0) {
					out[0][cell] = Double.NaN;
					out[1][cell] = Double.NaN;
					continue;
				}
				float[] used = Arrays.copyOf(samples, k);
				float median = StatsUtil.median(used, false);
				for (int j = 0; j < k; j++) used[j] = Math.abs(used[j] - median);
				out[0][cell] = median;
				out[1][cell] = 1.4826 * StatsUtil.median(used, false);
			}
		}
		return out;
	}

	public Object[] getResult() {
		return this.result;
	}

	public void clear() {
		this.frame = null;
		this.result = null;
	}
}
