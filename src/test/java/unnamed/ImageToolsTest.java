/*
 * Tests the colour tools on synthetic star fields: field builds a 3-band record with known sky,
 * gain and shift per band, and click shows it in the preview, presses a tool button and waits
 * until the preview holds a new result. Sky is measured by band medians, star colour by 5 x 5 flux
 * and alignment by 9 x 9 centroids around star 0, whose position the tests draw again from the
 * same seed. BackgroundNeutralizer and StarColorCalibrator are also run directly, without the
 * preview.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/** The image tools of "7) TOOLS" on the RGB image shown in the preview. */
class ImageToolsTest
{
	@BeforeAll
	static void window() throws Exception
	{
		PreviewTest.window();
	}

	/**
	 * A 3-band pixel-interleaved 256 x 256 image set of the data type: sky[b] with noise 10 and 40 round stars (FWHM 4,
	 * peaks 3000 to 6000) at random places, multiplied by gain[b] in band b and moved by shift[b]
	 * {dx, dy} pixels.
	 */
	static Object[] field(int type, double[] sky, double[] gain, double[][] shift)
	{
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB), false, false, Transparency.OPAQUE, type);
		// The scanline stride of 768 is 3 bands times 256 pixels.
		BufferedImage image = new BufferedImage(model, Raster.createWritableRaster(new PixelInterleavedSampleModel(type, 256, 256, 3, 768, new int[] { 0, 1, 2 }), null), false, null);
		// Seed 3 fixes the field; the first two doubles drawn are star 0's x and y, which the
		// tests draw again to find that star.
		Random random = new Random(3);
		double[][] star = new double[40][];
		// Stars lie from 20 to 236 in x and y, so windows of ±4 pixels around them, even shifted
		// by 2, stay inside the frame.
		for (int k = 0; k < star.length; k++)
			star[k] = new double[] { 20 + 216 * random.nextDouble(), 20 + 216 * random.nextDouble(), 3000 + 3000 * random.nextDouble() };
		// s2 is 2σ² with σ = FWHM / 2.35482 ≈ 1.70 for FWHM 4, so s2 ≈ 5.77.
		double s2 = 2 * Math.pow(4 / 2.35482, 2);
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 256; x++)
				for (int b = 0; b < 3; b++) {
					double v = 0;
					for (double[] st : star) {
						double dx = x - st[0] - shift[b][0], dy = y - st[1] - shift[b][1];
						// Each star is cut off at radius 10, where exp(−100 / 5.77) is below 1e-7.
						if (dx * dx + dy * dy < 100) v += st[2] * Math.exp(-(dx * dx + dy * dy) / s2);
					}
					// Band b is moved by shift[b]: with shift {2, 0} a star in band 0 sits 2
					// pixels right of its green place.
					image.getRaster().setSample(x, y, b, Math.round(sky[b] + 10 * random.nextGaussian() + gain[b] * v));
				}
		Object[] set = new Object[50];
		set[1] = image;
		set[2] = 1;
		set[23] = 65535.0;
		set[48] = 0.0;
		return set;
	}

	/** Shows the image set in the preview, clicks the tool's button and returns the image set it shows then. */
	static Object[] click(Object[] set, JButton button) throws Exception
	{
		ImageProcessor.show(set);
		// The tool's result replaces ImageProcessor.current, which is how the loop below notices
		// it has finished.
		ImageProcessor before = ImageProcessor.current;
		SwingUtilities.invokeAndWait(button::doClick);
		// Polls every 20 ms for up to 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (ImageProcessor.current == before && System.currentTimeMillis() < end) Thread.sleep(20);
		assertNotSame(before, ImageProcessor.current, "no result in the preview");
		return ImageProcessor.current.frame;
	}

	static double[] medians(Object[] set)
	{
		Raster r = ((BufferedImage) set[1]).getRaster();
		double[] m = new double[3];
		for (int b = 0; b < 3; b++) {
			double[] v = r.getSamples(0, 0, r.getWidth(), r.getHeight(), b, (double[]) null);
			Arrays.sort(v);
			// With 65536 samples index 32768 is taken; stars cover little of the frame, so this
			// tracks the sky.
			m[b] = v[v.length / 2];
		}
		return m;
	}

	@Test
	void neutralizingTheBackgroundMakesTheSkyOfEveryBandEqual() throws Exception
	{
		Object[] set = field(DataBuffer.TYPE_USHORT, new double[] { 1200, 1000, 800 }, new double[] { 1, 1, 1 }, new double[3][2]);
		// With the field empty, bands 1 and 2 are raised to band 0's sky of 1200.
		SwingUtilities.invokeAndWait(() -> TalbeVik.backgroundValuesField.setText(""));

		double[] sky = medians(click(set, TalbeVik.neutralizeBackgroundButton));

		assertArrayEquals(new double[] { 1200, 1200, 1200 }, sky, 2);
	}

	@Test
	void manualBackgroundValuesAreScaledToTheLargestAndKept() throws Exception
	{
		Object[] set = field(DataBuffer.TYPE_FLOAT, new double[] { 1200, 1000, 800 }, new double[] { 1, 1, 1 }, new double[3][2]);
		BackgroundNeutralizer calibrator = new BackgroundNeutralizer(set, new double[] { 1000, 1000, 500 });
		calibrator.run();

		// Values {1000, 1000, 500} scale each band by largest / value: 1, 1 and 2, so skies 1200,
		// 1000 and 800 become 1200, 1000 and 1600, and slot 28 then holds 1000 for every band.
		assertArrayEquals(new double[] { 1200, 1000, 1600 }, medians((Object[]) calibrator.get()), 2);
		assertArrayEquals(new double[] { 1000, 1000, 1000 }, (double[]) set[28]);
	}

	/** The stars' flux in band b above its sky: the sum of the 5 x 5 pixels round (x, y) less 25 skies. */
	static double flux(Object[] set, int x, int y, int b, double sky)
	{
		double sum = 0;
		for (int j = -2; j <= 2; j++) for (int i = -2; i <= 2; i++) sum += ((BufferedImage) set[1]).getRaster().getSampleDouble(x + i, y + j, b) - sky;
		return sum;
	}

	@Test
	void starColourCalibrationMakesTheStarsNeutralAndKeepsTheSky() throws Exception
	{
		Object[] set = field(DataBuffer.TYPE_USHORT, new double[] { 1100, 1000, 900 }, new double[] { 1.25, 1, 0.8 }, new double[3][2]);
		Random random = new Random(3);
		// Draws star 0's position again from the same seed, rounded to the nearest pixel.
		int x = (int) Math.round(20 + 216 * random.nextDouble()), y = (int) Math.round(20 + 216 * random.nextDouble());

		Object[] out = click(set, TalbeVik.calibrateStarColorsButton);

		assertArrayEquals(new double[] { 1100, 1000, 900 }, medians(out), 2);
		double green = flux(out, x, y, 1, 1000);
		// Gains of 1.25 and 0.8 make red and blue stars differ from green; afterwards each flux
		// ratio to green is 1 within 3 %, while the medians keep every band's sky.
		assertEquals(1, flux(out, x, y, 0, 1100) / green, 0.03);
		assertEquals(1, flux(out, x, y, 2, 900) / green, 0.03);
	}

	@Test
	void withoutStarsTheColoursStayAsTheyAre() throws Exception
	{
		// Gains of 0 leave only sky and noise, so there are no stars to calibrate against.
		Object[] set = field(DataBuffer.TYPE_USHORT, new double[] { 1100, 1000, 900 }, new double[] { 0, 0, 0 }, new double[3][2]);
		int[] pixels = ((BufferedImage) set[1]).getRaster().getPixels(0, 0, 256, 256, (int[]) null);
		StarColorCalibrator calibrator = new StarColorCalibrator(set);
		calibrator.run();

		// The calibrator returns the same record, and every pixel is unchanged.
		assertSame(set, calibrator.get());
		assertArrayEquals(pixels, ((BufferedImage) set[1]).getRaster().getPixels(0, 0, 256, 256, (int[]) null));
	}

	/** The centroid {x, y} of band b in the 9 x 9 pixels round (x, y), above the sky. */
	static double[] centroid(Object[] set, int x, int y, int b, double sky)
	{
		double sx = 0, sy = 0, sum = 0;
		for (int j = -4; j <= 4; j++)
			for (int i = -4; i <= 4; i++) {
				// Values below the sky are clamped to 0, so noise under the sky cannot pull the
				// centroid.
				double v = Math.max(0, ((BufferedImage) set[1]).getRaster().getSampleDouble(x + i, y + j, b) - sky);
				sx += v * (x + i);
				sy += v * (y + j);
				sum += v;
			}
		return new double[] { sx / sum, sy / sum };
	}

	@Test
	void channelAlignmentPutsTheRedAndBlueStarsOnTheGreenOnes() throws Exception
	{
		// Red stars sit 2 pixels right of the green ones and blue stars 2 pixels above them.
		Object[] set = field(DataBuffer.TYPE_USHORT, new double[] { 1000, 1000, 1000 }, new double[] { 1, 1, 1 }, new double[][] { { 2, 0 }, { 0, 0 }, { 0, -2 } });
		Random random = new Random(3);
		int x = (int) Math.round(20 + 216 * random.nextDouble()), y = (int) Math.round(20 + 216 * random.nextDouble());

		Object[] out = click(set, TalbeVik.alignChannelsButton);

		double[] green = centroid(out, x, y, 1, 1000);
		// After alignment both centroids agree with green's within 0.3 pixel in x and y.
		assertArrayEquals(green, centroid(out, x, y, 0, 1000), 0.3);
		assertArrayEquals(green, centroid(out, x, y, 2, 1000), 0.3);
	}
}
