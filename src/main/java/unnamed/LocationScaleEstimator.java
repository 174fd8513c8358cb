package unnamed;

import java.awt.image.Raster;
import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Robust location (median) and scale (MAD × 1.4826) of every band of a frame (slot 1), or of one
 * plane of samples (frame null, input a double[] of width × height), over the whole image and on
 * a grid. Samples of 0 are "no data" and left out. get() returns {location per band, scale per
 * band} of the whole image. Without a sample grid, getResult() returns {double[band][cell]
 * location, double[band][cell] scale, Integer n} of an n × n grid (NaN for a cell without data).
 * With a sample grid (cells {x0, x1, y0, y1}, inclusive), getResults() returns {int[cell] {x, y}
 * cell centres, double[band][cell] location, double[band][cell] scale} followed by the grid
 * geometry handed in by setGeometry (see GridBuilder).
 */
class LocationScaleEstimator extends SwingWorker<double[][], Void> {

	/** At most this many samples are taken from one cell or image (evenly spaced). */
	private static final int MAX_SAMPLES = 65536;

	private Object[] frame;
	private double[] samples;
	private final int width;
	private final int height;
	private final int cells;
	private final int[][] sampleGrid;
	private Object[] geometry;
	private Object[] result;
	private Object[] results;

	LocationScaleEstimator(Object[] frame, Object input, String distribution, String method, boolean perBand,
			int cells, int width, int height, boolean logarithmic, int iterations, int[][] sampleGrid, boolean apply) {
		this.frame = frame;
		this.samples = (frame == null) ? (double[]) input : null;
		this.width = width;
		this.height = height;
		this.cells = Math.max(1, cells);
		this.sampleGrid = sampleGrid;
	}

	/** The grid from GridBuilder.buildGrid; its entries after the cells close getResults(). */
	void setGeometry(Object[] grid) {
		this.geometry = grid;
	}

	@Override
	protected double[][] doInBackground() {
		Raster raster = (this.frame == null) ? null : ((java.awt.image.BufferedImage) this.frame[1]).getRaster();
		int w = (raster == null) ? this.width : raster.getWidth();
		int h = (raster == null) ? this.height : raster.getHeight();
		int bands = (raster == null) ? 1 : raster.getNumBands();
		double[][] whole = new double[2][bands];
		double[][] location = new double[bands][];
		double[][] scale = new double[bands][];
		float[] plane = new float[w * h];
		for (int b = 0; b < bands; b++) {
			if (isCancelled()) return null;
			if (raster != null) {
				raster.getSamples(0, 0, w, h, b, plane);
			} else {
				for (int i = 0; i < plane.length; i++) plane[i] = (float) this.samples[i];
			}
			double[][] all = levels(plane, w, h, 1);
			whole[0][b] = all[0][0];
			whole[1][b] = all[1][0];
			double[][] grid = (this.sampleGrid == null) ? levels(plane, w, h, this.cells) : gridLevels(plane, w);
			location[b] = grid[0];
			scale[b] = grid[1];
		}
		if (this.sampleGrid == null) {
			this.result = new Object[] { location, scale, this.cells };
		} else {
			int extra = (this.geometry == null) ? 0 : this.geometry.length - 1;
			this.results = new Object[3 + extra];
			int[][] centres = new int[this.sampleGrid.length][2];
			for (int c = 0; c < centres.length; c++) {
				centres[c][0] = (this.sampleGrid[c][0] + this.sampleGrid[c][1]) / 2;
				centres[c][1] = (this.sampleGrid[c][2] + this.sampleGrid[c][3]) / 2;
			}
			this.results[0] = centres;
			this.results[1] = location;
			this.results[2] = scale;
			for (int i = 0; i < extra; i++) this.results[3 + i] = this.geometry[1 + i];
		}
		return whole;
	}

	/** {location[cell], scale[cell]} of a plane on an n × n grid, cells in rows. */
	static double[][] levels(float[] plane, int width, int height, int n) {
		double[][] out = new double[2][n * n];
		for (int cy = 0; cy < n; cy++) {
			for (int cx = 0; cx < n; cx++) {
				double[] cell = cellLevels(plane, width, cx * width / n, (cx + 1) * width / n, cy * height / n, (cy + 1) * height / n);
				out[0][cy * n + cx] = cell[0];
				out[1][cy * n + cx] = cell[1];
			}
		}
		return out;
	}

	/** {location[cell], scale[cell]} of a plane on the sample grid. */
	private double[][] gridLevels(float[] plane, int width) {
		double[][] out = new double[2][this.sampleGrid.length];
		for (int c = 0; c < this.sampleGrid.length; c++) {
			int[] g = this.sampleGrid[c];
			double[] cell = cellLevels(plane, width, g[0], g[1] + 1, g[2], g[3] + 1);
			out[0][c] = cell[0];
			out[1][c] = cell[1];
		}
		return out;
	}

	/** {median, MAD × 1.4826} of the non-zero samples in [x0, x1) × [y0, y1); NaN without data. */
	private static double[] cellLevels(float[] plane, int width, int x0, int x1, int y0, int y1) {
		long size = (long) (x1 - x0) * (y1 - y0);
		int step = (int) Math.max(1, (size + MAX_SAMPLES - 1) / MAX_SAMPLES);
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
		if (k == 0) return new double[] { Double.NaN, Double.NaN };
		float[] used = Arrays.copyOf(samples, k);
		float median = StatsUtil.median(used, false);
		return new double[] { median, StatsUtil.dispersion(used, median) };
	}

	public Object[] getResult() {
		return this.result;
	}

	public Object[] getResults() {
		return this.results;
	}

	public void clear() {
		this.frame = null;
		this.samples = null;
		this.result = null;
		this.results = null;
	}
}
