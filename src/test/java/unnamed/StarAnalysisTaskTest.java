package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

class StarAnalysisTaskTest {

	@BeforeAll
	static void console() {
		TalbeVik.consoleEnabled = false;
	}

	/**
	 * A 16-bit image set of 128 x 128 pixels and bands bands: sky 1000 with noise 20 and `stars`
	 * round Gaussian stars of the given FWHM, 25 pixels apart from (12, 12), peaks 3000 to 5000.
	 */
	static Object[] starField(int stars, double fwhm, int bands) {
		BufferedImage image = bands == 1 ? new BufferedImage(128, 128, BufferedImage.TYPE_USHORT_GRAY)
				: (BufferedImage) ChannelSelector.createImageSet(new Object[] { null, new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB) }, java.awt.image.DataBuffer.TYPE_USHORT, true)[1];
		Random random = new Random(1);
		double s2 = 2 * Math.pow(fwhm / 2.35482, 2);
		double[][] star = new double[stars][];
		for (int k = 0; k < stars; k++)
			star[k] = new double[] { 12 + (k % 5) * 25 + random.nextDouble(), 12 + (k / 5) * 25 + random.nextDouble(), 3000 + 2000 * random.nextDouble() };
		for (int y = 0; y < 128; y++)
			for (int x = 0; x < 128; x++)
				for (int b = 0; b < bands; b++) {
					double v = 1000 + 20 * random.nextGaussian();
					for (double[] st : star) v += st[2] * Math.exp(-((x - st[0]) * (x - st[0]) + (y - st[1]) * (y - st[1])) / s2);
					image.getRaster().setSample(x, y, b, (int) Math.round(v));
				}
		Object[] set = new Object[50];
		set[1] = image;
		set[2] = 1;
		set[16] = new File("field.fits");
		set[22] = "no";
		set[23] = 65535.0;
		return set;
	}

	static Object[][] analyse(Object[] set, boolean perChannel) throws Exception {
		StarAnalysisTask task = new StarAnalysisTask(set, perChannel, "field", false, 0, 0);
		task.addPropertyChangeListener(task);
		AppState.executor.submit(task);
		return (Object[][]) task.get();
	}

	@Test
	void findsTheStarsAndTheirFwhm() throws Exception {
		Object[] row = analyse(starField(20, 4.0, 1), false)[0];
		assertTrue((Boolean) row[6]);
		assertEquals(20, row[0]);
		float[] fwhm = (float[]) row[2];
		assertEquals(4.0, fwhm[0], 0.2);
		assertEquals(4.0, fwhm[1], 0.2);
		for (float[] star : (float[][]) row[3]) assertEquals(4.0, star[18], 0.3);
	}

	@Test
	void blankFrameHasNoStars() throws Exception {
		Object[] row = analyse(starField(0, 4.0, 1), false)[0];
		assertFalse((Boolean) row[6]);
		assertEquals(-1, row[0]);
	}

	@Test
	void perChannelGivesOneRowPerBand() throws Exception {
		Object[][] rows = analyse(starField(10, 5.0, 3), true);
		assertEquals(3, rows.length);
		for (Object[] row : rows) {
			assertEquals(10, row[0]);
			assertEquals(5.0, ((float[]) row[2])[1], 0.3);
		}
	}
}
