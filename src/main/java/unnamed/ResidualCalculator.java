package unnamed;

/** The residual of the channel alignment: TransformationsJAMA.rms. */
public class ResidualCalculator {

	public static double computeRms(double[][] a, double[][] b) {
		return TransformationsJAMA.rms(a, b);
	}
}
