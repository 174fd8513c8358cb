/*
 * Checks that ImageNormalizer2 gives each band, or each CFA colour, the reference location and
 * scale from its table row. Frames are built from the checkerboard z, so their own location and
 * scale are known exactly, and results are measured by mean and population deviation. One test
 * normalises frame records in place through ExecutorHub.executor; the other normalises a bare RGGB
 * channel array.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

class ImageNormalizerTest {

	static final int W = 8, H = 8;

	/** +1/-1 on a checkerboard of 2x2 cells: every band and every CFA colour gets mean 0 and deviation 1. */
	static int z(int x, int y) {
		// In an 8 x 8 frame the 16 cells alternate, so each band gets 32 of +1 and 32 of −1, and
		// each CFA position, once per cell, gets 8 of each.
		return ((x >> 1) + (y >> 1)) % 2 == 0 ? 1 : -1;
	}

	/** Rows as ImageNormalizer2 reads them: reference location, scale, frame location, scale, backgrounds. */
	static Object[][] table(double[] lr, double[] sr, double[] lf, double[] sf, double[] br, double[] bf) {
		// Column 0 of row 0 holds the six arrays; column 1 stays null.
		return new Object[][] {{new double[][] {lr, sr, lf, sf, br, bf}, null}};
	}

	static void assertLocationAndScale(double[] values, double location, double scale, double tolerance) {
		// Divides by n, not n − 1, matching z, whose deviation over a whole frame is exactly 1.
		double mean = 0, var = 0;
		for (double v : values) mean += v / values.length;
		for (double v : values) var += (v - mean) * (v - mean) / values.length;
		assertEquals(location, mean, tolerance);
		assertEquals(scale, Math.sqrt(var), tolerance);
	}

	static double[] band(BufferedImage image, int b) {
		return image.getRaster().getSamples(0, 0, W, H, b, new double[W * H]);
	}

	@Test
	void lightFrameTakesTheReferenceLocationAndScale() throws Exception {
		double[] lf = {0.30, 0.25, 0.20}, sf = {0.05, 0.04, 0.03}, bf = {0.10, 0.10, 0.10};
		double[] lr = {0.40, 0.35, 0.30}, sr = {0.08, 0.06, 0.05}, br = {0.12, 0.11, 0.10};
		// a float, pixel-interleaved light (split by sample) and a 16-bit one (split by rows)
		WritableRaster fr = Raster.createWritableRaster(
				new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, W, H, 3, 3 * W, new int[] {0, 1, 2}), null);
		BufferedImage floatLight = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
				false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT), fr, false, null);
		BufferedImage shortLight = new BufferedImage(W, H, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
			// Band b holds lf[b] ± sf[b], so its mean and deviation equal the frame columns of its
			// table.
			for (int b = 0; b < 3; b++) fr.setSample(x, y, b, lf[b] + sf[b] * z(x, y));
			// 20000 ± 1000 normalised to 30000 and 1500 maps 21000 to 31500 and 19000 to 28500,
			// inside 16 bits.
			shortLight.getRaster().setSample(x, y, 0, 20000 + 1000 * z(x, y));
		}
		Object[][] floatTable = table(lr, sr, lf, sf, br, bf);
		Object[][] shortTable = table(new double[] {30000}, new double[] {1500}, new double[] {20000},
				new double[] {1000}, new double[] {1200}, new double[] {900});
		for (Object[][] tables : new Object[][][] {floatTable, shortTable}) {
			Object[] results = new Object[50];
			results[1] = tables == floatTable ? floatLight : shortLight;
			// Slot 23 is 1.0 for the float light and 65535.0 for the 16-bit one.
			results[23] = tables == floatTable ? 1.0 : 65535.0;
			// as LightFrameWorker calls it: the frame, its table row, mode, no background neutralisation
			ImageNormalizer2 normalizer = new ImageNormalizer2(results, tables, 0, TalbeVik.normalizationModes[4],
					false, false, null, null, 0, 0, 0.0);
			ExecutorHub.executor.submit(normalizer);
			Object[] out = (Object[]) normalizer.get();
			// The normalizer hands back the very record it was given, with the result in its image
			// slot.
			assertSame(results, out);
			double[][] t = (double[][]) tables[0][0];
			// The 16-bit light is rounded to integers, so it gets tolerance 1 instead of 1e-5.
			for (int b = 0; b < t[0].length; b++)
				assertLocationAndScale(band((BufferedImage) out[1], b), t[0][b], t[1][b], tables == floatTable ? 1e-5 : 1.0);
		}
	}

	@Test
	void cfaFlatChannelTakesTheReferenceLocationAndScale() throws Exception {
		// an RGGB mosaic read back as one channel, as CalibrationTask normalises its flats
		double[] lf = {20000, 30000, 15000}, sf = {400, 500, 300};
		double[] lr = {25000, 32000, 18000}, sr = {600, 450, 350};
		float[] channel = new float[W * H];
		for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
			// (0, 0) red, (1, 0) and (0, 1) green, (1, 1) blue: the RGGB layout passed below.
			int c = (x % 2) + (y % 2); // 0 red, 1 green, 2 blue
			channel[y * W + x] = (float) (lf[c] + sf[c] * z(x, y));
		}
		ImageNormalizer2 normalizer = new ImageNormalizer2(null, table(lr, sr, lf, sf, new double[3], new double[3]), 0,
				TalbeVik.normalizationModes[3], false, true, "RGGB", channel, W, H, 65535.0);
		ExecutorHub.executor.submit(normalizer);
		// Element 0 of the result is the normalised channel as a float[].
		float[] out = (float[]) ((Object[]) normalizer.get())[0];
		for (int c = 0; c < 3; c++) {
			// Green has two of every four pixels, 32 here; red and blue have one, 16.
			double[] values = new double[c == 1 ? W * H / 2 : W * H / 4];
			int n = 0;
			for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) if ((x % 2) + (y % 2) == c) values[n++] = out[y * W + x];
			assertLocationAndScale(values, lr[c], sr[c], 0.05);
		}
	}
}
