package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Fits the Local Normalization Correction: for every frame and band a 2-D polynomial surface
 * through the differences between the reference frame's local levels and the frame's own, measured
 * on the cells of LocationScaleEstimator's grid. The result is {double[frame][band][coefficient]
 * correction (null when the model cannot be fitted), double[band] RMS of the fit residuals,
 * String model}. Coefficients are in the order 1, x, y, x², xy, y², ... with x and y the pixel
 * position scaled to -1..1 (see value).
 */
class NameTable extends SwingWorker<Object[], Void> {

	/** The polynomial models; [0] means no correction. */
	static String[] names = { "none", "1st degree", "2nd degree", "3rd degree" };
	static String[] modelNames = names;

	private final Object[][] estimates;
	private final int reference;
	private final int bands;
	private final int width;
	private final int height;
	private final String model;

	NameTable(Object[][] estimates, int reference, double[][] frameCenters, int bands, int width, int height, String model) {
		this.estimates = estimates;
		this.reference = Math.max(0, reference);
		this.bands = bands;
		this.width = width;
		this.height = height;
		this.model = model;
	}

	static int degreeOf(String model) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(model)) return i;
		}
		return 0;
	}

	/** The correction surface of one frame and band at pixel (x, y). */
	static double value(double[] c, int degree, int x, int y, int width, int height) {
		double u = 2.0 * x / Math.max(1, width - 1) - 1;
		double v = 2.0 * y / Math.max(1, height - 1) - 1;
		double sum = 0;
		int k = 0;
		for (int d = 0; d <= degree; d++) {
			for (int j = 0; j <= d; j++) {
				sum += c[k++] * Math.pow(u, d - j) * Math.pow(v, j);
			}
		}
		return sum;
	}

	@Override
	protected Object[] doInBackground() {
		int degree = degreeOf(this.model);
		int frames = this.estimates.length;
		double[] rms = new double[this.bands];
		if (degree < 1) {
			return new Object[] { null, rms, this.model };
		}
		int terms = (degree + 1) * (degree + 2) / 2;
		double[][][] correction = new double[frames][this.bands][];
		double[][] reference = (double[][]) this.estimates[this.reference][0];
		int n = (Integer) this.estimates[this.reference][2];
		int[] counts = new int[this.bands];
		for (int f = 0; f < frames; f++) {
			double[][] own = (double[][]) this.estimates[f][0];
			for (int b = 0; b < this.bands; b++) {
				if (isCancelled()) return null;
				if (f == this.reference) {
					correction[f][b] = new double[terms];
					continue;
				}
				SimpleMatrix a = new SimpleMatrix(n * n, terms);
				SimpleMatrix y = new SimpleMatrix(n * n, 1);
				int rows = 0;
				for (int cell = 0; cell < n * n; cell++) {
					double lr = reference[b][cell];
					double lf = own[b][cell];
					if (Double.isNaN(lr) || Double.isNaN(lf)) continue;
					int cx = (int) ((cell % n + 0.5) * this.width / n);
					int cy = (int) ((cell / n + 0.5) * this.height / n);
					double[] unit = new double[terms];
					for (int t = 0; t < terms; t++) {
						unit[t] = 1;
						a.set(rows, t, value(unit, degree, cx, cy, this.width, this.height));
						unit[t] = 0;
					}
					y.set(rows, 0, lr - lf);
					rows++;
				}
				if (rows < terms) {
					return new Object[] { null, rms, this.model };
				}
				SimpleMatrix fitRows = a.extractMatrix(0, rows, 0, terms);
				SimpleMatrix fitY = y.extractMatrix(0, rows, 0, 1);
				SimpleMatrix c;
				try {
					c = fitRows.transpose().mult(fitRows).solve(fitRows.transpose().mult(fitY));
				} catch (RuntimeException singular) {
					return new Object[] { null, rms, this.model };
				}
				correction[f][b] = new double[terms];
				for (int t = 0; t < terms; t++) {
					correction[f][b][t] = c.get(t, 0);
				}
				if (Double.isNaN(correction[f][b][0])) {
					return new Object[] { null, rms, this.model };
				}
				SimpleMatrix residual = fitRows.mult(c).minus(fitY);
				for (int r = 0; r < rows; r++) {
					rms[b] += residual.get(r, 0) * residual.get(r, 0);
				}
				counts[b] += rows;
			}
		}
		for (int b = 0; b < this.bands; b++) {
			rms[b] = counts[b] > 0 ? Math.sqrt(rms[b] / counts[b]) : 0;
		}
		return new Object[] { correction, rms, this.model };
	}
}
