/*
 * Builds a synthetic star table of one random field, runs a reference pattern-recognition task and
 * then a frame task matched against that reference's result, and reads the match record that comes
 * back. The first test shows that a field mirrored in X matches only with flip descriptors, and
 * that a homography fitted to the matched pairs is the mirror. The second fits a homography to
 * points projected exactly through a known matrix with perspective terms.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** The star pattern matching and the homography fit under the registration. */
class PatternRecognitionTest
{
	/** A star analysis row (as StarAnalyzer.getFinalDetails gives it) of 80 stars of one field, mirrored in X when flip. */
	private static Object[] stars(boolean flip)
	{
		Random field = new Random(4);
		// Each row has 29 floats, of which only slots 1 and 2 (x in 0..1000, y in 0..800) and 5
		// are filled. The fixed seed 4 gives the same field on every call, flipped or not.
		float[][] stars = new float[80][29];
		for (float[] s : stars) {
			s[1] = (float) (field.nextDouble() * 1000);
			s[2] = (float) (field.nextDouble() * 800);
			s[5] = (float) field.nextDouble();
			// Mirroring maps x to 1000 - x, so the expected map has h[0][0] = -1 and h[0][2] =
			// 1000.
			if (flip) s[1] = 1000 - s[1];
		}
		return new Object[] { stars.length, 1f, new float[] { 3, 3, 0 }, stars, 1000, 800, true, null };
	}

	private static Object[] match(Object[] frame, boolean flip) throws Exception
	{
		PatternRecognitionTask reference = new PatternRecognitionTask(stars(false), true, null, true, flip, false, null, false, null, null, "triangles", 0.01f, 1, 8, "r");
		reference.run();
		// The frame task takes reference.get() as its reference, so the reference task must have
		// run first.
		PatternRecognitionTask task = new PatternRecognitionTask(frame, false, reference.get(), true, flip, false, null, false, null, null, "triangles", 0.01f, 1, 8, "f");
		task.run();
		return task.get();
	}

	@Test
	void aMirroredFrameMatchesOnlyWithFlipDescriptors() throws Exception
	{
		// Slot 4 of the record is the match flag; without flip descriptors the mirrored field must
		// not match.
		assertFalse((Boolean) match(stars(true), false)[4]);
		Object[] record = match(stars(true), true);
		assertTrue((Boolean) record[4]);
		assertEquals(80, ((double[][]) record[0]).length);
		// Slots 0 and 1 hold the paired point lists, one pair for each of the 80 stars.
		double[][] h = Homography.estimate((double[][]) record[0], (double[][]) record[1]);
		assertEquals(-1, h[0][0], 1e-4);
		assertEquals(1000, h[0][2], 1e-2);
	}

	@Test
	void theHomographyOfMatchedPointsIsRecoveredWithItsPerspectiveTerms()
	{
		// A nonzero third row makes the map projective. Each entry is then checked to within 1e-6
		// of its own size.
		double[][] h = { { 1.02, 0.05, 30 }, { -0.04, 0.98, -12 }, { 2e-5, -1e-5, 1 } };
		double[][] src = new double[20][], dst = new double[20][2];
		Random r = new Random(2);
		for (int i = 0; i < src.length; i++) {
			src[i] = new double[] { r.nextDouble() * 4000, r.nextDouble() * 3000 };
			// The destinations are exact images of the sources under h, with no noise, so the fit
			// should recover h.
			MatrixMath.multiplyVector(h, src[i], dst[i]);
		}
		double[][] fit = Homography.estimate(src, dst);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) assertEquals(h[i][j], fit[i][j], Math.abs(h[i][j]) * 1e-6);
	}
}
