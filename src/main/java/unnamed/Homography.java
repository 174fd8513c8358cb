package unnamed;

import org.ejml.simple.SimpleMatrix;

/** The 3x3 projective mapping between two lists of matched points. */
public class Homography {

	/***************************************************************************
	* estimate() : least squares homography that maps src onto dst (h33 = 1),
	* on points moved to their centroid and scaled to a mean distance of sqrt 2
	***************************************************************************/
	public static double[][] estimate(double[][] src, double[][] dst) {
		double[][] ts = normalisation(src), td = normalisation(dst);
		int n = src.length;
		SimpleMatrix a = new SimpleMatrix(2 * n, 8);
		SimpleMatrix b = new SimpleMatrix(2 * n, 1);
		for (int i = 0; i < n; i++) {
			double x = ts[0][0] * src[i][0] + ts[0][2], y = ts[1][1] * src[i][1] + ts[1][2];
			double u = td[0][0] * dst[i][0] + td[0][2], v = td[1][1] * dst[i][1] + td[1][2];
			a.set(2 * i, 0, x);
			a.set(2 * i, 1, y);
			a.set(2 * i, 2, 1);
			a.set(2 * i, 6, -u * x);
			a.set(2 * i, 7, -u * y);
			b.set(2 * i, 0, u);
			a.set(2 * i + 1, 3, x);
			a.set(2 * i + 1, 4, y);
			a.set(2 * i + 1, 5, 1);
			a.set(2 * i + 1, 6, -v * x);
			a.set(2 * i + 1, 7, -v * y);
			b.set(2 * i + 1, 0, v);
		}
		SimpleMatrix h = a.solve(b);
		double[][] hn = { { h.get(0), h.get(1), h.get(2) }, { h.get(3), h.get(4), h.get(5) }, { h.get(6), h.get(7), 1.0 } };
		// H = Td^-1 * Hn * Ts
		double[][] m = DoubleArrays.multiply(DoubleArrays.invert(td),
				DoubleArrays.multiply(hn, ts, null, false, false, false), null, false, false, false);
		double s = m[2][2];
		for (double[] row : m)
			for (int j = 0; j < 3; j++)
				row[j] /= s;
		return m;
	}

	private static double[][] normalisation(double[][] p) {
		double cx = 0, cy = 0, d = 0;
		for (double[] q : p) {
			cx += q[0];
			cy += q[1];
		}
		cx /= p.length;
		cy /= p.length;
		for (double[] q : p)
			d += Math.hypot(q[0] - cx, q[1] - cy);
		double s = d > 0 ? Math.sqrt(2) * p.length / d : 1.0;
		return new double[][] { { s, 0, -s * cx }, { 0, s, -s * cy }, { 0, 0, 1 } };
	}

	/***************************************************************************
	* apply() : maps the points of in through h into out
	***************************************************************************/
	public static void apply(double[][] h, double[][] in, double[][] out) {
		for (int i = 0; i < in.length; i++)
			MatrixMath.multiplyVector(h, in[i], out[i]);
	}
}
