package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/***************************************************************************
* GaussianStarAnalyser : fits a 2D general Gaussian profile
*   f(x, y) = A exp(-(u^2 / sx^2 + v^2 / sy^2) / 2), u, v = (x - dx, y - dy) turned by theta,
* to every star of starTable (rows with column 0 not 0) with one GeneralGaussianStarAnalyserWorker
* per star on a pool of TalbeVik.threadCount threads. get() returns one entry per row: null, or
* {double[][] P, Double rms, Integer term} with P = {A, dx, dy, theta, sx^2, sy^2} (6 x 1).
* The fits: analyseThree is the intensity-weighted centroid and second moments; analyseFour,
* -Five and -SixOrMore are log-linear least squares (weights value^2) with a round, an
* axis-aligned and a general Gaussian; refineProfile refines P by Levenberg-Marquardt on the
* sample grid. term is the number of fits done (1 for the centroid), 0 when the fit failed.
***************************************************************************/
public class GaussianStarAnalyser extends SwingWorker<Object, Void>
{
	static double sigmaLimit = 30.0, fitTolerance = 1e-8;

	final float[][] starTable;
	final float[] pixels;
	final int width, height;
	final boolean isColor;
	// fewest samples a star needs: 3 for undersampled (seed) stars, else 5
	final int minCount;

	public GaussianStarAnalyser(float[][] starTable, float[] pixels, int width, int height, int iterationCount, boolean flag, boolean hasSeedStars)
	{
		this.starTable = starTable;
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.isColor = flag;
		this.minCount = hasSeedStars ? 3 : 5;
	}

	@Override
	protected Object doInBackground() throws Exception
	{
		Object[][] results = new Object[starTable.length][];
		GeneralGaussianStarAnalyserWorker[] workers = new GeneralGaussianStarAnalyserWorker[starTable.length];
		ExecutorService pool = Executors.newFixedThreadPool(TalbeVik.threadCount);
		try {
			for (int i = 0; i < starTable.length; i++) {
				if (starTable[i][0] == 0) continue;
				workers[i] = new GeneralGaussianStarAnalyserWorker(this, i);
				pool.submit(workers[i]);
			}
			for (int i = 0; i < starTable.length; i++) {
				if (workers[i] == null) continue;
				while (!workers[i].isDone()) {
					Thread.sleep(5);
					if (isCancelled()) return null;
				}
				results[i] = workers[i].isCancelled() ? null : (Object[]) workers[i].get();
			}
		} finally {
			pool.shutdownNow();
		}
		return results;
	}

	/***************************************************************************
	* analyseThree() : intensity-weighted centroid and second moments of the samples
	***************************************************************************/
	static Object[] analyseThree(double[][] samples, float[] starRow)
	{
		double w = 0, sx = 0, sy = 0, amp = 0;
		for (double[] s : samples) {
			w += s[2];
			sx += s[2] * s[0];
			sy += s[2] * s[1];
			amp = Math.max(amp, s[2]);
		}
		if (!(w > 0)) return new Object[] { new double[6][1], 0.0, 0 };
		double dx = sx / w, dy = sy / w, vx = 0, vy = 0;
		for (double[] s : samples) {
			vx += s[2] * (s[0] - dx) * (s[0] - dx);
			vy += s[2] * (s[1] - dy) * (s[1] - dy);
		}
		double[] p = { amp, dx, dy, 0, Math.max(vx / w, 0.25), Math.max(vy / w, 0.25) };
		return new Object[] { column(p), rms(samples, p), 1 };
	}

	static Object[] analyseFour(double[][] samples, float[] starRow)
	{
		return logFit(samples, 4);
	}

	static Object[] analyseFive(double[][] samples, float[] starRow)
	{
		return logFit(samples, 5);
	}

	static Object[] analyseSixOrMore(double[][] samples, float[] starRow)
	{
		return logFit(samples, 6);
	}

	/***************************************************************************
	* logFit() : ln f = c0 + c1 x + c2 y + c3 x^2 + c4 xy + c5 y^2 with terms 4 (c3 = c5, c4 = 0),
	* 5 (c4 = 0) or 6, weighted by the squared values, then reweighted by the squared fitted
	* profile until the profile settles (at most 50 fits); term is the number of fits. Null when
	* the samples are too few or singular; term 0 when they give no peaked Gaussian.
	***************************************************************************/
	private static Object[] logFit(double[][] samples, int terms)
	{
		double[] p = null;
		int term = 0;
		for (int it = 1; it <= 50; it++) {
			double[][] a = new double[terms][terms];
			double[] b = new double[terms];
			int used = 0;
			for (double[] s : samples) {
				if (!(s[2] > 0)) continue;
				double x = s[0], y = s[1], f = p == null ? s[2] : model(p, x, y), wt = f * f;
				double[] t = terms == 4 ? new double[] { 1, x, y, x * x + y * y } : terms == 5 ? new double[] { 1, x, y, x * x, y * y } : new double[] { 1, x, y, x * x, x * y, y * y };
				for (int i = 0; i < terms; i++) {
					b[i] += wt * t[i] * Math.log(s[2]);
					for (int j = 0; j < terms; j++) a[i][j] += wt * t[i] * t[j];
				}
				used++;
			}
			if (used < terms) return null;
			double[] c = solve(a, b);
			double[] q = c == null ? null : profile(c, terms);
			if (q == null) {
				if (p != null) break;
				return c == null ? null : new Object[] { new double[6][1], 0.0, 0 };
			}
			boolean settled = p != null;
			for (int i : new int[] { 0, 1, 2, 4, 5 }) settled = settled && Math.abs(q[i] - p[i]) <= 1e-6 * (Math.abs(p[i]) + 1e-3);
			p = q;
			term = it;
			if (settled) break;
		}
		return new Object[] { column(p), rms(samples, p), term };
	}

	/***************************************************************************
	* profile() : P of the log-quadratic coefficients c, null when they give no peaked Gaussian
	***************************************************************************/
	private static double[] profile(double[] c, int terms)
	{
		double cxx = c[3], cxy = terms == 6 ? c[4] : 0, cyy = terms == 4 ? c[3] : terms == 5 ? c[4] : c[5];
		// M = -{{cxx, cxy / 2}, {cxy / 2, cyy}} = inverse covariance / 2
		double m11 = -cxx, m12 = -cxy / 2, m22 = -cyy, det = m11 * m22 - m12 * m12;
		if (!(m11 > 0) || !(det > 0)) return null;
		// centre from the linear terms: 2 M centre = (c1, c2)
		double dx = (m22 * c[1] - m12 * c[2]) / (2 * det), dy = (m11 * c[2] - m12 * c[1]) / (2 * det);
		double amp = Math.exp(c[0] + m11 * dx * dx + 2 * m12 * dx * dy + m22 * dy * dy);
		if (Double.isNaN(amp) || Double.isInfinite(amp)) return null;
		// covariance = (2 M)^-1
		double sxx = m22 / (2 * det), syy = m11 / (2 * det), sxy = -m12 / (2 * det);
		double theta = 0.5 * Math.atan2(2 * sxy, sxx - syy), cs = Math.cos(theta), sn = Math.sin(theta);
		return new double[] { amp, dx, dy, theta, sxx * cs * cs + 2 * sxy * sn * cs + syy * sn * sn, sxx * sn * sn - 2 * sxy * sn * cs + syy * cs * cs };
	}

	/***************************************************************************
	* refineProfile() : Levenberg-Marquardt refinement of P on grid[x][y] (offsets x - radius,
	* y - radius); masked uses only the non-zero cells. Returns P unchanged when the refined
	* sigmas leave (0, sigmaLimit].
	***************************************************************************/
	static double[][] refineProfile(double[][] grid, double[][] P, int radius, int dim, boolean masked, double sigmaLimit, double fitTolerance, int mode)
	{
		int n = 0;
		double[][] cells = new double[dim * dim][];
		for (int x = 0; x < dim; x++)
			for (int y = 0; y < dim; y++)
				if (!masked || grid[x][y] != 0) cells[n++] = new double[] { x - radius, y - radius, grid[x][y] };
		double[] p = new double[6];
		for (int i = 0; i < 6; i++) p[i] = P[i][0];
		if (n < 6) return P;
		double sse = sse(cells, n, p), lambda = 1e-3;
		for (int it = 0; it < 100 && lambda < 1e10; it++) {
			double[][] jtj = new double[6][6];
			double[] jtr = new double[6];
			for (int k = 0; k < n; k++) {
				double[] g = new double[6];
				double f = model(p, cells[k][0], cells[k][1]);
				for (int i = 0; i < 6; i++) {
					double h = i == 0 ? Math.max(1e-6, 1e-6 * Math.abs(p[0])) : 1e-6;
					double[] q = p.clone();
					q[i] += h;
					g[i] = (model(q, cells[k][0], cells[k][1]) - f) / h;
				}
				double r = cells[k][2] - f;
				for (int i = 0; i < 6; i++) {
					jtr[i] += g[i] * r;
					for (int j = 0; j < 6; j++) jtj[i][j] += g[i] * g[j];
				}
			}
			double[][] a = new double[6][6];
			for (int i = 0; i < 6; i++) {
				a[i] = jtj[i].clone();
				a[i][i] += lambda * (jtj[i][i] + 1e-12);
			}
			double[] step = solve(a, jtr);
			if (step == null) {
				lambda *= 10;
				continue;
			}
			double[] q = p.clone();
			for (int i = 0; i < 6; i++) q[i] += step[i];
			double next = (q[4] > 0 && q[5] > 0) ? sse(cells, n, q) : Double.POSITIVE_INFINITY;
			if (next < sse) {
				boolean settled = (sse - next) <= fitTolerance * sse;
				p = q;
				sse = next;
				lambda /= 10;
				if (settled) break;
			} else {
				lambda *= 10;
			}
		}
		if (!(p[4] > 0 && p[5] > 0 && Math.sqrt(p[4]) <= sigmaLimit && Math.sqrt(p[5]) <= sigmaLimit)) return P;
		return column(p);
	}

	private static double model(double[] p, double x, double y)
	{
		double cs = Math.cos(p[3]), sn = Math.sin(p[3]);
		double u = (x - p[1]) * cs + (y - p[2]) * sn, v = -(x - p[1]) * sn + (y - p[2]) * cs;
		return p[0] * Math.exp(-0.5 * (u * u / p[4] + v * v / p[5]));
	}

	private static double sse(double[][] cells, int n, double[] p)
	{
		double s = 0;
		for (int k = 0; k < n; k++) {
			double r = cells[k][2] - model(p, cells[k][0], cells[k][1]);
			s += r * r;
		}
		return s;
	}

	private static Double rms(double[][] samples, double[] p)
	{
		return Math.sqrt(sse(samples, samples.length, p) / samples.length);
	}

	private static double[][] column(double[] p)
	{
		double[][] c = new double[p.length][1];
		for (int i = 0; i < p.length; i++) c[i][0] = p[i];
		return c;
	}

	/***************************************************************************
	* solve() : a x = b; null when a is singular
	***************************************************************************/
	private static double[] solve(double[][] a, double[] b)
	{
		double[][] inverse = DoubleArrays.invert(a);
		return inverse == null ? null : DoubleArrays.multiplyVector(inverse, b);
	}
}
