package fenviVex;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-model colour data for Canon raw files, keyed by "CANON MODEL": row 0 the camera-from-XYZ
 * matrix in units of 1/10000, row 1 the 2x2 CFA pattern (0 red, 1 green, 2 blue). The table
 * starts empty; every lookup is null-checked, and LibRaw's own matrix and pattern serve models
 * that are not listed.
 */
public class CanonColorData {

	public static final Map<String, int[][]> modelMap = new HashMap<>();

	/** Pattern and bands of the image handed to CfaHoleFixWorker. */
	int[] cfaPattern = { 0, 1, 1, 2 };
	int pixelStride = 3;

	/**
	 * The first nine values, row by row, divided by 10000.
	 */
	public static double[][] buildMatrix(int[] values) {
		double[][] m = new double[3][3];
		for (int i = 0; i < 9; i++) {
			m[i / 3][i % 3] = values[i] / 10000d;
		}
		return m;
	}
}
