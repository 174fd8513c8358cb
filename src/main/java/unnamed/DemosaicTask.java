package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * Demosaics a Bayer CFA raster (also named DemosaicRaster). The input is either the three-band CFA
 * raster of LibRawConverter, where each pixel holds only the band its 2x2 pattern cell names, or,
 * when mosaic is true, a one-band mosaic. "super pixel" gives each 2x2 cell its red, mean green and
 * blue; every other algorithm name (VNG, PPG, AHD, DCB and the narrowband modes, whose channels the
 * callers pick afterwards) is bilinear: each missing band is the mean of the same-colour pixels of
 * the 3x3 neighbourhood. A three-band raster is filled in place and returned, so a converter's
 * pixel array stays valid; a mosaic gives a new three-band raster of the same sample type.
 */
class DemosaicTask extends SwingWorker<WritableRaster, Void> {

	private final WritableRaster raster;
	private final String algorithm;
	private final int[] cell;
	private final boolean mosaic;

	DemosaicTask(WritableRaster raster, String algorithm, String pattern, boolean mosaic) {
		this.raster = raster;
		this.algorithm = algorithm;
		// band of each 2x2 cell position, row by row (0 red, 1 green, 2 blue), as in CfaHoleFixer
		this.cell = "GBRG".equals(pattern) ? new int[] { 1, 2, 0, 1 } : "BGGR".equals(pattern) ? new int[] { 2, 1, 1, 0 }
				: "GRBG".equals(pattern) ? new int[] { 1, 0, 2, 1 } : new int[] { 0, 1, 1, 2 };
		this.mosaic = mosaic;
	}

	@Override
	protected WritableRaster doInBackground() {
		int w = raster.getWidth(), h = raster.getHeight();
		float[] cfa = new float[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				cfa[y * w + x] = raster.getSampleFloat(x, y, mosaic ? 0 : colour(x, y));
		WritableRaster out = mosaic ? new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, raster.getDataBuffer().getDataType()).createCompatibleWritableRaster(w, h) : raster;
		boolean superPixel = TalbeVik.demosaicAlgorithms[4].equals(algorithm);
		float round = raster.getDataBuffer().getDataType() < java.awt.image.DataBuffer.TYPE_FLOAT ? 0.5f : 0f;
		float[] sum = new float[3];
		int[] count = new int[3];
		for (int y = 0; y < h; y++) {
			if (isCancelled())
				return null;
			for (int x = 0; x < w; x++) {
				java.util.Arrays.fill(sum, 0f);
				java.util.Arrays.fill(count, 0);
				// super pixel: the pixel's 2x2 cell; bilinear: its 3x3 neighbourhood
				int x0 = superPixel ? x & ~1 : x - 1, y0 = superPixel ? y & ~1 : y - 1;
				int x1 = superPixel ? x0 + 1 : x + 1, y1 = superPixel ? y0 + 1 : y + 1;
				for (int yy = Math.max(y0, 0); yy <= Math.min(y1, h - 1); yy++)
					for (int xx = Math.max(x0, 0); xx <= Math.min(x1, w - 1); xx++) {
						sum[colour(xx, yy)] += cfa[yy * w + xx];
						count[colour(xx, yy)]++;
					}
				for (int b = 0; b < 3; b++) {
					float v = !superPixel && colour(x, y) == b ? cfa[y * w + x] : count[b] == 0 ? 0f : sum[b] / count[b];
					out.setSample(x, y, b, v + round);
				}
			}
			setProgress((int) (100L * (y + 1) / h));
		}
		return out;
	}

	private int colour(int x, int y) {
		return this.cell[(y & 1) * 2 + (x & 1)];
	}
}
