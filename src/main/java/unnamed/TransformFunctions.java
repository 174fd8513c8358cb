package unnamed;

import org.ejml.simple.SimpleMatrix;

/**
 * Polynomial mappings of star positions ("pol" alignment model). The coefficients are
 * {a_1..a_m, b_1..b_m, s}: x' = sum a_k t_k, y' = sum b_k t_k over the monomials t_k =
 * (x/s)^i (y/s)^j with i + j up to the degree, ordered by i + j, then by j; s normalises the
 * positions to about 1.
 */
public class TransformFunctions {

	/***************************************************************************
	* fitTransform() : least squares polynomial ("affine degree", "2nd degree"
	* or "4th degree") that maps src onto dst
	***************************************************************************/
	public static double[] fitTransform(double[][] src, double[][] dst, String degree) {
		int order = degree.startsWith("4") ? 4 : degree.startsWith("2") ? 2 : 1;
		double s = 1.0;
		for (double[] p : src)
			s = Math.max(s, Math.max(Math.abs(p[0]), Math.abs(p[1])));
		int m = (order + 1) * (order + 2) / 2;
		SimpleMatrix a = new SimpleMatrix(src.length, m), b = new SimpleMatrix(src.length, 2);
		for (int i = 0; i < src.length; i++) {
			double[] t = monomials(src[i][0] / s, src[i][1] / s, order);
			for (int k = 0; k < m; k++)
				a.set(i, k, t[k]);
			b.set(i, 0, dst[i][0]);
			b.set(i, 1, dst[i][1]);
		}
		SimpleMatrix c = a.solve(b);
		double[] coefficients = new double[2 * m + 1];
		for (int k = 0; k < m; k++) {
			coefficients[k] = c.get(k, 0);
			coefficients[m + k] = c.get(k, 1);
		}
		coefficients[2 * m] = s;
		return coefficients;
	}

	/***************************************************************************
	* applyTransform() : maps the points of in through the polynomial into out
	***************************************************************************/
	public static void applyTransform(double[] coefficients, double[][] in, double[][] out) {
		int m = (coefficients.length - 1) / 2, order = m == 3 ? 1 : m == 6 ? 2 : 4;
		double s = coefficients[2 * m];
		for (int i = 0; i < in.length; i++) {
			double[] t = monomials(in[i][0] / s, in[i][1] / s, order);
			double x = 0, y = 0;
			for (int k = 0; k < m; k++) {
				x += coefficients[k] * t[k];
				y += coefficients[m + k] * t[k];
			}
			out[i][0] = x;
			out[i][1] = y;
		}
	}

	private static double[] monomials(double x, double y, int order) {
		double[] t = new double[(order + 1) * (order + 2) / 2];
		int k = 0;
		for (int d = 0; d <= order; d++)
			for (int j = 0; j <= d; j++)
				t[k++] = Math.pow(x, d - j) * Math.pow(y, j);
		return t;
	}
}
