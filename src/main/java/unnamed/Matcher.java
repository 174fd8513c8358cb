package unnamed;

/**
 * Picks the sample grid of the Local Normalization Correction: the number of cells per side of
 * the grid on which each frame's local levels are measured, for a polynomial model named in
 * NameTable.modelNames.
 */
public final class Matcher {

	/** Smallest cell side, in pixels, that still gives a stable local level. */
	private static final int MIN_CELL = 32;

	private Matcher() {
	}

	/**
	 * Returns the cells per side: enough cells for three samples per coefficient of the model,
	 * and as many more as fit up to 16 per side; -1 when the model is "none", there are fewer than
	 * two frames, or the image is too small for the cells the model needs.
	 */
	public static int match(int width, int height, int frames, String model, double[][] frameCenters) {
		int degree = NameTable.degreeOf(model);
		if (degree < 1 || frames < 2) {
			return -1;
		}
		int coefficients = (degree + 1) * (degree + 2) / 2;
		int needed = (int) Math.ceil(Math.sqrt(3.0 * coefficients));
		int possible = Math.min(16, Math.min(width, height) / MIN_CELL);
		if (possible < needed) {
			return -1;
		}
		return possible;
	}
}
