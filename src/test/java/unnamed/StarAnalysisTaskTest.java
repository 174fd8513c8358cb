package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/** StarAnalysisTask on a known star field; one row a band when measured per channel. */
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

	@Test
	void perChannelGivesOneRowPerBand() throws Exception {
		// per channel, as the channel alignment of 7) TOOLS measures each band's stars
		StarAnalysisTask task = new StarAnalysisTask(starField(10, 5.0, 3), true, "field", false, 0, 0);
		task.addPropertyChangeListener(task);
		AppState.executor.submit(task);
		Object[][] rows = (Object[][]) task.get();
		assertEquals(3, rows.length);
		for (Object[] row : rows) {
			assertEquals(10, row[0]);
			assertEquals(5.0, ((float[]) row[2])[1], 0.3);
		}
	}
}
