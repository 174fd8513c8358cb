package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** DemosaicTask on a known colour field: every algorithm of the window's list, every Bayer pattern. */
class DemosaicTest
{
	@TempDir
	Path dir;

	private static final int[] COLOUR = { 1000, 2000, 3000 };

	/** The 1-band mosaic of the colour field as a camera with the given pattern records it. */
	private static WritableRaster mosaic(String pattern)
	{
		return mosaic(pattern, 8, 6, (x, y) -> COLOUR);
	}

	/** The 1-band mosaic of a w x h image of the given colours as a camera with the given pattern records it. */
	private static WritableRaster mosaic(String pattern, int w, int h, BiFunction<Integer, Integer, int[]> image)
	{
		WritableRaster r = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY).getRaster();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				r.setSample(x, y, 0, image.apply(x, y)["RGB".indexOf(pattern.charAt((y & 1) * 2 + (x & 1)))]);
		return r;
	}

	@Test
	void everyAlgorithmGivesTheColourOfTheFieldForEveryPattern() throws Exception
	{
		for (String pattern : new String[] { "RGGB", "BGGR", "GRBG", "GBRG" })
			for (String algorithm : TalbeVik.demosaicAlgorithms) {
				DemosaicTask task = new DemosaicTask(mosaic(pattern), algorithm, pattern, true);
				task.run();
				Raster rgb = task.get();
				assertEquals(3, rgb.getNumBands());
				for (int y = 0; y < 6; y++)
					for (int x = 0; x < 8; x++)
						for (int b = 0; b < 3; b++)
							assertEquals(COLOUR[b], rgb.getSample(x, y, b), algorithm + " " + pattern + " at " + x + "," + y + " band " + b);
			}
	}

	@Test
	void vngPpgAhdAndDcbRestoreSharpEdgesBetterThanBilinearForEveryPattern() throws Exception
	{
		// a disc of one colour on another: edges in every direction
		BiFunction<Integer, Integer, int[]> disc = (x, y) -> (x - 15.3) * (x - 15.3) + (y - 16.7) * (y - 16.7) < 81
				? new int[] { 4000, 5000, 3000 } : new int[] { 800, 1000, 1200 };
		for (String pattern : new String[] { "RGGB", "BGGR", "GRBG", "GBRG" }) {
			double[] error = new double[TalbeVik.demosaicAlgorithms.length];
			for (int a : new int[] { 0, 1, 2, 3, 10 }) {
				DemosaicTask task = new DemosaicTask(mosaic(pattern, 32, 32, disc), TalbeVik.demosaicAlgorithms[a], pattern, true);
				task.run();
				Raster rgb = task.get();
				for (int y = 0; y < 32; y++)
					for (int x = 0; x < 32; x++)
						for (int b = 0; b < 3; b++)
							error[a] += Math.pow(rgb.getSample(x, y, b) - disc.apply(x, y)[b], 2);
			}
			// as squared errors: each below 0.75 of bilinear's RMS error
			for (int a : new int[] { 1, 2, 3, 10 })
				assertTrue(error[a] < 0.75 * 0.75 * error[0], TalbeVik.demosaicAlgorithms[a] + " " + pattern + ": " + error[a] + " vs bilinear " + error[0]);
		}
	}

	@Test
	void aThreeBandCfaRasterOfTheConverterIsFilledInPlace() throws Exception
	{
		// LibRaw's raster: each pixel holds only the band of its cell, the other two are 0
		WritableRaster raw = new java.awt.image.ComponentColorModel(java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_sRGB), false, false,
				java.awt.Transparency.OPAQUE, java.awt.image.DataBuffer.TYPE_USHORT).createCompatibleWritableRaster(8, 6);
		WritableRaster m = mosaic("GBRG");
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 8; x++)
				raw.setSample(x, y, "RGB".indexOf("GBRG".charAt((y & 1) * 2 + (x & 1))), m.getSample(x, y, 0));
		DemosaicTask task = new DemosaicTask(raw, TalbeVik.demosaicAlgorithms[0], "GBRG", false);
		task.run();
		assertEquals(raw, task.get());
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 8; x++)
				for (int b = 0; b < 3; b++)
					assertEquals(COLOUR[b], raw.getSample(x, y, b));
	}

	@Test
	void aCfaLightLoadedForTheStepsIsDebayeredWithTheFramesPattern() throws Exception
	{
		BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_USHORT_GRAY);
		image.setData(mosaic("GRBG"));
		Object[] mosaic = new Object[50];
		mosaic[1] = image;
		File f = FitsFrameTest.save(mosaic, dir.resolve("l").toString(), TalbeVik.frameTypes[0], "yes", "GRBG", null, null, null);
		// as StarAnalysisWorker loads a light: tag "linearImage", the demosaic algorithm, the pattern box at "auto"
		FrameInput in = new FrameInput("l.fits", "linearImage", false, f, 1, 1, 1, false, TalbeVik.demosaicAlgorithms[0],
				TalbeVik.cfaPatterns[0], false, false, false, null, null, false, null, null, false, null, null, false, null, null,
				false, null, 0, null, null, null, false, false, false, 1, 1, null, false, null, null, null, null, "getComposition",
				false, 0, TalbeVik.frameTypes[0], false, null, false, null, null, false, 1, false, 1, false, 1);
		in.run();
		Raster rgb = ((BufferedImage) ((Object[]) in.get())[1]).getRaster();
		assertEquals(3, rgb.getNumBands());
		for (int b = 0; b < 3; b++) assertEquals(COLOUR[b], rgb.getSample(3, 2, b));
	}
}
