package unnamed;

/** Sizes and centres of frames for the camera calibration (CalibrationWorker). */
public class GeometryUtils {

	/***************************************************************************
	* scaleOf() : the largest frame side of the observations, so that pixel
	* coordinates divided by it lie between 0 and 1
	***************************************************************************/
	public static double scaleOf(Object[][] obs) {
		double scale = 1.0;
		for (Object[] o : obs)
			for (int i = 2; i <= 5; i++)
				scale = Math.max(scale, ((Integer) o[i]).intValue());
		return scale;
	}

	/***************************************************************************
	* diagonal() : half the diagonal of a frame, the radius that the distortion
	* terms are normalised by
	***************************************************************************/
	public static double diagonal(int width, int height) {
		return 0.5 * Math.sqrt((double) width * width + (double) height * height);
	}

	/***************************************************************************
	* pixelPoint() : the centre of a frame in pixels
	***************************************************************************/
	public static double[] pixelPoint(int width, int height) {
		return new double[] { 0.5 * width, 0.5 * height };
	}

	/***************************************************************************
	* norm() : the Euclidean length of a column vector
	***************************************************************************/
	public static double norm(double[][] v) {
		double sum = 0.0;
		for (double[] row : v)
			sum += row[0] * row[0];
		return Math.sqrt(sum);
	}
}
