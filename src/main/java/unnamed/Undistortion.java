package unnamed;

/**
 * Removes the lens distortion from star positions with a distortion row: 0-1 the centre c,
 * 2-8 the terms a0..a6 of a polynomial in r = |p - c| / d[9], 9 the normalising radius, 10 the
 * group; rows of 32 values ("radialTangential") add the tangential terms p1, p2 in 20-21.
 */
public class Undistortion {

	/***************************************************************************
	* apply() : out = c + (p - c) * sum(a_n r^n) (+ tangential part)
	***************************************************************************/
	public static void apply(double[] d, double[][] in, double[][] out) {
		int terms = Math.min(7, d.length - 2);
		for (int i = 0; i < in.length; i++) {
			double x = in[i][0] - d[0], y = in[i][1] - d[1];
			double xn = x / d[9], yn = y / d[9];
			double r = Math.sqrt(xn * xn + yn * yn);
			double alpha = 0.0, rn = 1.0;
			for (int n = 0; n < terms; n++) {
				alpha += d[2 + n] * rn;
				rn *= r;
			}
			double dx = 0.0, dy = 0.0;
			if (d.length >= 32) {
				dx = (2 * d[20] * xn * yn + d[21] * (r * r + 2 * xn * xn)) * d[9];
				dy = (d[20] * (r * r + 2 * yn * yn) + 2 * d[21] * xn * yn) * d[9];
			}
			out[i][0] = d[0] + x * alpha + dx;
			out[i][1] = d[1] + y * alpha + dy;
		}
	}
}
