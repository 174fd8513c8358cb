/*
 * Builds star pairs between frames of known synthetic cameras and checks that the calibration
 * tasks recover them. starPairs maps random reference pixels through kFrame R^T K^-1 into a frame
 * and keeps those that land inside the W x H frame. It passes both ends through distort, so every
 * frame shares the same radial coefficient K1. distortionTask packs a reference and three turned
 * frames into the arrays MultipleViewDistortionAndCalibrationTask takes. The tests then compare
 * fitted focal lengths, centres, distortion terms and Euler angles with the values that made the
 * data.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/** Multi-view camera calibration (step 4 distortion correction) on star pairs of known cameras. */
class CameraCalibrationTest
{
	static final int W = 2000, H = 1500;
	/**
	 * The centre lies 12 and 9 pixels off the image middle (1000, 750), so a fit that kept the
	 * middle would fail the 0.5 pixel checks.
	 */
	static final double F = 1800, CX = 1012, CY = 741, K1 = 0.04;
	static final double[][] ANGLES = { { 0.1, -0.15, 0.05 }, { -0.2, 0.1, -0.08 }, { 0.15, 0.2, 0.12 } };

	@BeforeAll
	static void quietConsole()
	{
		TalbeVik.consoleEnabled = false;
	}

	static double[][] camera(double f)
	{
		return new double[][] { { f, 0, CX }, { 0, f, CY }, { 0, 0, 1 } };
	}

	/** Inverse of the fitted undistortion c + a(r)(p - c), a = 1 - k1 + k1 r^2, r = |p - c| / half diagonal. */
	static double[] distort(double[] u)
	{
		// Solves rho x a(rho / radius) = s by fixed-point steps, with radius half the diagonal:
		// hypot(2000, 1500) / 2 = 1250. For s = 625 the first step gives 625 / 0.97 ≈ 644.3 and
		// the next about 643.9, pushing the point outward; at s = 1250, a = 1 and the point stays.
		double dx = u[0] - CX, dy = u[1] - CY, s = Math.hypot(dx, dy), rho = s, radius = Math.hypot(W, H) / 2;
		for (int i = 0; i < 100; i++) {
			double r = rho / radius;
			rho = s / (1 - K1 + K1 * r * r);
		}
		return new double[] { CX + dx * rho / s, CY + dy * rho / s };
	}

	/** Star pairs {frame stars, reference stars} of a frame with camera kFrame turned by rotation (frame onto reference). */
	static double[][][] starPairs(double[][] kFrame, double[][] rotation, Random random)
	{
		// toFrame takes a reference pixel back to a ray with the inverse of the reference camera,
		// turns it by the transposed rotation and projects it with kFrame.
		double[][] toFrame = DoubleArrays.multiply(kFrame, DoubleArrays.multiply(DoubleArrays.transpose(rotation),
				DoubleArrays.invert(camera(F)), null, false, false, false), null, false, false, false);
		double[][][] pairs = new double[2][50][];
		// n advances only on accepted points, so every frame gets exactly 50 pairs, all inside the
		// frame.
		for (int n = 0; n < 50;) {
			double[] u = { random.nextDouble() * W, random.nextDouble() * H };
			double[] v = new double[2];
			MatrixMath.multiplyVector(toFrame, u, v);
			if (v[0] >= 0 && v[0] < W && v[1] >= 0 && v[1] < H) {
				pairs[0][n] = distort(v);
				pairs[1][n++] = distort(u);
			}
		}
		return pairs;
	}

	/** Four frames as registration hands them over: reference 0, frames 1-3 turned by angles and registered against it. */
	static Object[] distortionTask(double[][] angles, double[][][] initialR) throws Exception
	{
		int ref = 0;
		Object[][] frameTable = new Object[4][15];
		Object[][] frameFlags = new Object[4][7];
		Object[][][][] framePairsA = new Object[4][4][1][];
		// Each row is {reference, frame, star count}; the reference row keeps pointing to itself
		// with no stars.
		int[][] pairs = new int[4][3];
		Random random = new Random(1);
		for (int s = 0; s < 4; s++) {
			// Slots 4 and 5 of the flags carry the frame width and height.
			frameFlags[s][4] = W;
			frameFlags[s][5] = H;
			pairs[s] = new int[] { s, s, 0 };
			if (s != ref) {
				// One Random drives all three frames, so their star sets differ while every run
				// repeats exactly.
				double[][][] stars = starPairs(camera(F), RotationMath.fromEulerAngles(angles[s - 1]), random);
				framePairsA[ref][s][0] = new Object[] { stars[0], stars[1] };
				pairs[s] = new int[] { ref, s, 50 };
			}
		}
		MultipleViewDistortionAndCalibrationTask task = new MultipleViewDistortionAndCalibrationTask(false, pairs, frameTable, frameFlags,
				framePairsA, ref, null, null, "normal", new double[4][][], 1500.0, new double[4][][], initialR, new double[4][]);
		task.execute();
		return (Object[]) task.get();
	}

	@Test
	void distortionCorrectionRecoversCameraAndRotations() throws Exception
	{
		int ref = 0;
		Object[] result = distortionTask(ANGLES, new double[4][][]);
		double[][][] cameras = (double[][][]) result[0];
		double[][] distortion = (double[][]) result[1];
		double[][][] rotations = (double[][][]) result[5];
		assertTrue((Double) result[3] < 0.01);
		// Three frames of 50 pairs make the 150 pairs counted in result[4].
		assertEquals(150, result[4]);
		for (int s = 0; s < 4; s++) {
			assertEquals(F, cameras[s][0][0], 0.5);
			assertEquals(F, cameras[s][1][1], 0.5);
			assertArrayEquals(new double[] { CX, CY }, new double[] { cameras[s][0][2], cameras[s][1][2] }, 0.5);
			assertEquals(20, distortion[s].length);
			// Going by the form in distort's comment, slot 4 carries k1 and slot 2 the constant 1
			// - k1.
			assertEquals(K1, distortion[s][4], 1e-4);
			assertEquals(1 - K1, distortion[s][2], 1e-4);
			if (s != ref) {
				assertArrayEquals(ANGLES[s - 1], RotationMath.toEulerAngles(rotations[s], false), 1e-5);
			}
		}
	}

	@Test
	void startRotationsAreTakenAsHandedIn() throws Exception
	{
		// mosaic: wide turns, started from the rotations chained along the mosaic tree
		double[][] angles = { { 0.35, -0.5, 0.05 }, { -0.7, 0.35, -0.08 }, { 0.5, 0.7, 0.12 } };
		double[][][] start = new double[4][][];
		for (int s = 1; s < 4; s++) {
			start[s] = RotationMath.fromEulerAngles(angles[s - 1]);
		}
		Object[] result = distortionTask(angles, start);
		assertTrue((Double) result[3] < 0.01);
		assertEquals(F, ((double[][][]) result[0])[2][0][0], 0.5);
		assertArrayEquals(angles[2], RotationMath.toEulerAngles(((double[][][]) result[5])[3], false), 1e-5);
	}

	@Test
	void framesWithOwnCamerasAndReferenceInEitherColumn() throws Exception
	{
		// mosaic rows: frame ids with gaps, reference 4; frame 5 has a camera of its own, and its
		// row names the reference first ([0] = reference, [7] = frame 5's stars)
		Random random = new Random(2);
		int[] ids = { 2, 5, 7 };
		Object[][] rows = new Object[3][];
		for (int k = 0; k < 3; k++) {
			// Only id 5 gets focal length 1600, so its camera must be fitted apart from the shared
			// one.
			double f = (ids[k] == 5) ? 1600 : F;
			double[][][] stars = starPairs(camera(f), RotationMath.fromEulerAngles(ANGLES[k]), random);
			// Rows are {frame, reference, width, height, width, height, frame stars, reference
			// stars}; id 5's row swaps the ids and the star sets.
			rows[k] = (ids[k] == 5) ? new Object[] { 4, 5, W, H, W, H, stars[1], stars[0] }
					: new Object[] { ids[k], 4, W, H, W, H, stars[0], stars[1] };
		}
		FullCameraCalibrationTask task = new FullCameraCalibrationTask(rows, 4, 1500.0, true);
		task.execute();
		Object[] result = (Object[]) task.get();
		double[][][] cameras = (double[][][]) result[1];
		// The camera array is indexed by frame id, so ids up to 7 give 8 entries.
		assertEquals(8, cameras.length);
		assertEquals(F, cameras[4][0][0], 0.5);
		assertEquals(1600, cameras[5][0][0], 0.5);
		assertEquals(F, cameras[7][1][1], 0.5);
		// ANGLES[1] belongs to id 5, the second entry of ids.
		assertArrayEquals(ANGLES[1], RotationMath.toEulerAngles(((double[][][]) result[2])[5], false), 1e-5);
		assertTrue((Double) result[3] < 0.01);
	}

	@Test
	void tooFewStarsLeaveIdentityDistortion() throws Exception
	{
		double[][][] stars = starPairs(camera(F), RotationMath.fromEulerAngles(ANGLES[0]), new Random(3));
		// Only two pairs are kept, too few for the fit.
		double[][] few = { stars[0][0], stars[0][1] };
		double[][] fewRef = { stars[1][0], stars[1][1] };
		Object[][][][] framePairsA = new Object[2][2][1][];
		framePairsA[0][1][0] = new Object[] { few, fewRef };
		Object[][] frameFlags = { { null, null, null, null, W, H, true }, { null, null, null, null, W, H, true } };
		MultipleViewDistortionAndCalibrationTask task = new MultipleViewDistortionAndCalibrationTask(false, new int[][] { { 0, 0, 0 }, { 0, 1, 2 } },
				new Object[2][15], frameFlags, framePairsA, 0, null, null, "normal", new double[2][][], 0.0, new double[2][][],
				new double[2][][], new double[2][]);
		task.execute();
		Object[] result = (Object[]) task.get();
		// The residual comes back as -1.0, and slot 2 of frame 1's distortion as 1.0, which under
		// distort's form with k1 = 0 leaves points unchanged.
		assertEquals(-1.0, (Double) result[3]);
		assertEquals(1.0, ((double[][]) result[1])[1][2]);
		// the reference width stands in for the focal length that is not set
		assertEquals(W, ((double[][][]) result[0])[1][0][0]);
	}
}
