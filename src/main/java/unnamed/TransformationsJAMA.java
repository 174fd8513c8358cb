package unnamed;

/** Residuals and scale of a registration. */
public class TransformationsJAMA {

	/***************************************************************************
	* rms() : root mean square distance between the points of a and b
	***************************************************************************/
	public static double rms(double[][] a, double[][] b) {
		double sum = 0.0;
		for (int i = 0; i < a.length; i++) {
			double dx = a[i][0] - b[i][0], dy = a[i][1] - b[i][1];
			sum += dx * dx + dy * dy;
		}
		return a.length == 0 ? 0.0 : Math.sqrt(sum / a.length);
	}

	/***************************************************************************
	* scaleFactor() : linear scale of the mapping h at the frame centre
	* (square root of the determinant of its Jacobian)
	***************************************************************************/
	public static double scaleFactor(double[][] h, int width, int height) {
		double x = 0.5 * width, y = 0.5 * height;
		double w = h[2][0] * x + h[2][1] * y + h[2][2];
		double u = h[0][0] * x + h[0][1] * y + h[0][2];
		double v = h[1][0] * x + h[1][1] * y + h[1][2];
		double dudx = (h[0][0] * w - u * h[2][0]) / (w * w), dudy = (h[0][1] * w - u * h[2][1]) / (w * w);
		double dvdx = (h[1][0] * w - v * h[2][0]) / (w * w), dvdy = (h[1][1] * w - v * h[2][1]) / (w * w);
		return Math.sqrt(Math.abs(dudx * dvdy - dudy * dvdx));
	}
}
