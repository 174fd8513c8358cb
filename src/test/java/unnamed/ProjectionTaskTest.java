/*
 * Builds 16-bit gray frame rows from a pixel formula and runs two workers on them. ProjectionTask
 * warps a light onto the reference through a projective model that is a two-pixel shift, once for
 * each resampling filter and once with drizzle. MultiBandBlender computes per-pixel weights for a
 * frame whose first columns hold no data.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/** The light loader's warp onto the reference and its multi-band blending weights. */
class ProjectionTaskTest {

	static final int W = 12;

	static Object[] frame(java.util.function.IntBinaryOperator value, int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.getRaster().setSample(x, y, 0, value.applyAsInt(x, y));
		// The frame row has 50 slots, and only slot 1, the image, is filled.
		Object[] frame = new Object[50];
		frame[1] = image;
		return frame;
	}

	@Test
	void aLightShiftedByTwoPixelsLandsOnTheReferenceWithEveryFilterAndWithDrizzle() throws Exception {
		Object[] light = frame((x, y) -> 1000 + 37 * x + 5 * y * y, W, W);
		// the light sees the reference's pixel x at x + 2: [8] maps the light onto the reference, [9] back
		Object[][][] registration = { { { null, null, null, null, true, null, W, W,
				new Object[] { "projective", W, W, null, new double[][] { { 1, 0, -2 }, { 0, 1, 0 }, { 0, 0, 1 } } },
				new Object[] { "projective", W, W, null, new double[][] { { 1, 0, 2 }, { 0, 1, 0 }, { 0, 0, 1 } } } } } };
		// Passes 0 to 2 use each resampling filter; pass 3 uses filter 0 again with drizzle
		// switched on.
		for (int f = 0; f < 4; f++) {
			boolean drizzle = f == 3;
			ProjectionTask task = new ProjectionTask(light, registration, 0, TalbeVik.resamplingFilters[f % 3], "light", drizzle, 1.0,
					"square", false, 1.0, false, "rectilinearProjection", "getComposition", false, 0, false, -1, TalbeVik.defaultMatrix,
					TalbeVik.defaultMatrix);
			task.execute();
			Raster out = ((BufferedImage) ((Object[]) task.get())[1]).getRaster();
			// The shift is a whole number of pixels, so every filter should return exact source
			// values. The last two columns have no source and must be 0; for example, x = 3, y = 1
			// expects 1000 + 37 * 5 + 5 = 1190.
			for (int y = 0; y < W; y++)
				for (int x = 0; x < W; x++)
					assertEquals(x < W - 2 ? 1000 + 37 * (x + 2) + 5 * y * y : 0, out.getSample(x, y, 0), (drizzle ? "drizzle" : TalbeVik.resamplingFilters[f]) + " at " + x + ", " + y);
		}
	}

	@Test
	void blendingWeightsRiseOverTheOverlapFromTheEdgeOfTheData() throws Exception {
		// no data in the first 4 columns; an overlap of 20 % of 20 pixels is 4 pixels
		MultiBandBlender blender = new MultiBandBlender(frame((x, y) -> x < 4 ? 0 : 500, 20, 10), 20.0);
		blender.execute();
		byte[][][] weights = (byte[][][]) blender.get();
		// Weights rise 25 per pixel over 4 pixels from the data edge at column 4 and fall the same
		// way toward the right edge. Indexing is weights[band][row][column].
		int[] expected = { 0, 0, 0, 0, 25, 50, 75, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 75, 50, 25 };
		for (int x = 0; x < 20; x++) assertEquals(expected[x], weights[0][5][x], "column " + x);
		// The top row, at column 10, gets the first step of the ramp from the top edge.
		assertEquals(25, weights[0][0][10]);
	}
}
