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
 * blue; "bilinear" and the narrowband modes (whose channels the callers pick afterwards) give each
 * missing band the mean of the same-colour pixels of the 3x3 neighbourhood. VNG, PPG, AHD and DCB
 * start from the bilinear image and work out the pixels 2 or more from the edge (3 for DCB)
 * as the published algorithms do; values end within the range of the CFA. A three-band raster is
 * filled in place and returned, so a converter's pixel array stays valid; a mosaic gives a new
 * three-band raster of the same sample type.
 */
class DemosaicTask extends SwingWorker<WritableRaster, Void> {

	private final WritableRaster raster;
	private final String algorithm;
	private final int[] cell;
	private final boolean mosaic;
	/** VNG's 8 directions: N NE E SE S SW W NW */
	private static final int[][] DIRECTIONS = { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 } };

	DemosaicTask(WritableRaster raster, String algorithm, String pattern, boolean mosaic) {
		this.raster = raster;
		this.algorithm = algorithm;
		// band of each 2x2 cell position, row by row (0 red, 1 green, 2 blue), as in CfaHoleFixer
		this.cell = CfaHoleFixer.cell(pattern);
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
		float[][] rgb = new float[3][w * h];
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
				for (int b = 0; b < 3; b++)
					rgb[b][y * w + x] = !superPixel && colour(x, y) == b ? cfa[y * w + x] : count[b] == 0 ? 0f : sum[b] / count[b];
			}
			setProgress((int) (100L * (y + 1) / h));
		}
		int a = java.util.Arrays.asList(TalbeVik.demosaicAlgorithms).indexOf(algorithm);
		if (a == 1)
			vng(cfa, rgb, w, h);
		else if (a == 2)
			ppg(cfa, rgb, w, h);
		else if (a == 3)
			ahd(cfa, rgb, w, h);
		else if (a == 10)
			dcb(cfa, rgb, w, h);
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (float v : cfa) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int b = 0; b < 3; b++)
					out.setSample(x, y, b, Math.min(Math.max(rgb[b][y * w + x], min), max) + round);
		return out;
	}

	/***************************************************************************
	* vng() : Variable Number of Gradients. The gradient of each of the 8 directions of the 5x5
	* neighbourhood sums the differences of same-colour pixels 2 apart along it (the line through
	* the pixel and, for N E S W at half weight, the lines beside it); the directions not above
	* 1.5 min + 0.5 (max - min) each give the band means of the 3x3 block on their side, and a
	* missing band is the pixel's value plus the mean difference of that band to the pixel's band.
	***************************************************************************/
	private void vng(float[] cfa, float[][] rgb, int w, int h) {
		float[] grad = new float[8], total = new float[3], sum = new float[3];
		int[] count = new int[3];
		for (int y = 2; y < h - 2; y++)
			for (int x = 2; x < w - 2; x++) {
				float min = Float.MAX_VALUE, max = 0;
				for (int k = 0; k < 8; k++) {
					int dx = DIRECTIONS[k][0], dy = DIRECTIONS[k][1];
					grad[k] = dx != 0 && dy != 0
							? pair(cfa, w, x, y, 0, 0, dx, dy) + pair(cfa, w, x, y, -dx, -dy, dx, dy) + pair(cfa, w, x, y, 0, -dy, dx, dy) + pair(cfa, w, x, y, -dx, 0, dx, dy)
							: pair(cfa, w, x, y, 0, 0, dx, dy) + pair(cfa, w, x, y, -dx, -dy, dx, dy) + (pair(cfa, w, x, y, dy, dx, dx, dy) + pair(cfa, w, x, y, -dy, -dx, dx, dy)
									+ pair(cfa, w, x, y, dy - dx, dx - dy, dx, dy) + pair(cfa, w, x, y, -dy - dx, -dx - dy, dx, dy)) / 2;
					min = Math.min(min, grad[k]);
					max = Math.max(max, grad[k]);
				}
				java.util.Arrays.fill(total, 0f);
				int n = 0;
				for (int k = 0; k < 8; k++) {
					if (grad[k] > 1.5f * min + 0.5f * (max - min))
						continue;
					int dx = DIRECTIONS[k][0], dy = DIRECTIONS[k][1];
					java.util.Arrays.fill(sum, 0f);
					java.util.Arrays.fill(count, 0);
					// the block: 0..2 along the direction and -1..1 across it (N E S W), or 0..2 along x and y (diagonals)
					for (int s = 0; s < 3; s++)
						for (int t = -1; t < 2; t++) {
							int xx = dx != 0 && dy != 0 ? x + s * dx : x + s * dx + t * dy, yy = dx != 0 && dy != 0 ? y + (t + 1) * dy : y + s * dy + t * dx;
							sum[colour(xx, yy)] += cfa[yy * w + xx];
							count[colour(xx, yy)]++;
						}
					for (int b = 0; b < 3; b++)
						total[b] += sum[b] / count[b];
					n++;
				}
				int i = y * w + x, c = colour(x, y);
				for (int b = 0; b < 3; b++)
					if (b != c)
						rgb[b][i] = cfa[i] + (total[b] - total[c]) / n;
			}
	}

	/** |difference| of the CFA pixel (x + px, y + py) and the one 2 (dx, dy) further. */
	private static float pair(float[] cfa, int w, int x, int y, int px, int py, int dx, int dy) {
		return Math.abs(cfa[(y + py) * w + x + px] - cfa[(y + py + 2 * dy) * w + x + px + 2 * dx]);
	}

	/***************************************************************************
	* ppg() : Patterned Pixel Grouping. Green at red and blue pixels along the smallest of the
	* N E S W gradients, with the second difference of the pixel's band, kept within the two
	* greens; red and blue at green pixels from the colour differences of the neighbours; blue at
	* red pixels (and red at blue) from the colour differences along the smoother diagonal.
	***************************************************************************/
	private void ppg(float[] cfa, float[][] rgb, int w, int h) {
		float[] g = rgb[1];
		for (int y = 2; y < h - 2; y++)
			for (int x = 2; x < w - 2; x++) {
				int i = y * w + x, d = 0;
				float best = Float.MAX_VALUE;
				if (colour(x, y) == 1)
					continue;
				for (int step : new int[] { -w, 1, w, -1 })
					if (2 * Math.abs(cfa[i] - cfa[i + 2 * step]) + Math.abs(cfa[i + step] - cfa[i - step]) < best) {
						best = 2 * Math.abs(cfa[i] - cfa[i + 2 * step]) + Math.abs(cfa[i + step] - cfa[i - step]);
						d = step;
					}
				g[i] = ulim((3 * cfa[i + d] + cfa[i] + cfa[i - d] - cfa[i + 2 * d]) / 4, cfa[i + d], cfa[i - d]);
			}
		chroma(cfa, rgb, w, h, 2);
		for (int y = 2; y < h - 2; y++)
			for (int x = 2; x < w - 2; x++) {
				int i = y * w + x, ne = w - 1, nw = w + 1;
				if (colour(x, y) == 1)
					continue;
				float gradNe = Math.abs(cfa[i - ne] - cfa[i + ne]) + Math.abs(cfa[i - 2 * ne] - cfa[i]) + Math.abs(cfa[i] - cfa[i + 2 * ne])
						+ Math.abs(g[i - ne] - g[i]) + Math.abs(g[i] - g[i + ne]);
				float gradNw = Math.abs(cfa[i - nw] - cfa[i + nw]) + Math.abs(cfa[i - 2 * nw] - cfa[i]) + Math.abs(cfa[i] - cfa[i + 2 * nw])
						+ Math.abs(g[i - nw] - g[i]) + Math.abs(g[i] - g[i + nw]);
				float diffNe = cfa[i - ne] - g[i - ne] + cfa[i + ne] - g[i + ne], diffNw = cfa[i - nw] - g[i - nw] + cfa[i + nw] - g[i + nw];
				rgb[2 - colour(x, y)][i] = g[i] + (gradNe < gradNw ? diffNe / 2 : gradNw < gradNe ? diffNw / 2 : (diffNe + diffNw) / 4);
			}
	}

	/***************************************************************************
	* ahd() : Adaptive Homogeneity-Directed. A horizontal and a vertical image: green along the
	* direction (mean of the two greens plus the second difference of the pixel's band, kept within
	* the two greens), red and blue from the colour differences to that green. Each pixel of each
	* image counts its 4 neighbours within eps in RGB (sum of absolute band differences; eps the
	* smaller of the horizontal image's larger left/right and the vertical image's larger up/down
	* difference); each pixel takes the image of the larger count over its 3x3, the mean on a tie.
	***************************************************************************/
	private void ahd(float[] cfa, float[][] rgb, int w, int h) {
		float[][][] image = new float[2][][];
		int[][] homogeneity = new int[2][w * h];
		for (int k = 0; k < 2; k++) {
			int d = k == 0 ? 1 : w;
			image[k] = new float[][] { rgb[0].clone(), rgb[1].clone(), rgb[2].clone() };
			for (int y = 2; y < h - 2; y++)
				for (int x = 2; x < w - 2; x++) {
					int i = y * w + x;
					if (colour(x, y) != 1)
						image[k][1][i] = ulim((cfa[i - d] + cfa[i + d]) / 2 + (2 * cfa[i] - cfa[i - 2 * d] - cfa[i + 2 * d]) / 4, cfa[i - d], cfa[i + d]);
				}
			chroma(cfa, image[k], w, h, 2);
		}
		for (int y = 1; y < h - 1; y++)
			for (int x = 1; x < w - 1; x++) {
				int i = y * w + x;
				float eps = Math.min(Math.max(distance(image[0], i, i - 1), distance(image[0], i, i + 1)),
						Math.max(distance(image[1], i, i - w), distance(image[1], i, i + w)));
				for (int k = 0; k < 2; k++)
					for (int n : new int[] { i - 1, i + 1, i - w, i + w })
						homogeneity[k][i] += distance(image[k], i, n) <= eps ? 1 : 0;
			}
		for (int y = 2; y < h - 2; y++)
			for (int x = 2; x < w - 2; x++) {
				int i = y * w + x, hh = 0, hv = 0;
				for (int yy = -1; yy < 2; yy++)
					for (int xx = -1; xx < 2; xx++) {
						hh += homogeneity[0][i + yy * w + xx];
						hv += homogeneity[1][i + yy * w + xx];
					}
				for (int b = 0; b < 3; b++)
					rgb[b][i] = hh > hv ? image[0][b][i] : hv > hh ? image[1][b][i] : (image[0][b][i] + image[1][b][i]) / 2;
			}
	}

	/** Sum of the absolute band differences of pixels i and n. */
	private static float distance(float[][] image, int i, int n) {
		return Math.abs(image[0][i] - image[0][n]) + Math.abs(image[1][i] - image[1][n]) + Math.abs(image[2][i] - image[2][n]);
	}

	/***************************************************************************
	* dcb() : DCB. Green at red and blue pixels as the horizontal and the vertical mean of the two
	* greens, mixed by a direction map (1 where the green changes less along x than along y) voted
	* over the pixel (4), its neighbours (2) and the pixels 2 away (1), red and blue from the colour
	* differences; twice. The refinement then takes the green as the pixel's value plus the mixed
	* horizontal and vertical colour differences of the neighbours, and red and blue again.
	***************************************************************************/
	private void dcb(float[] cfa, float[][] rgb, int w, int h) {
		float[] g = rgb[1], map = new float[w * h];
		for (int pass = 0; pass < 3; pass++) {
			for (int y = 1; y < h - 1; y++)
				for (int x = 1; x < w - 1; x++) {
					int i = y * w + x;
					map[i] = 0.5f + 0.5f * Math.signum(Math.abs(g[i - w] - g[i + w]) - Math.abs(g[i - 1] - g[i + 1]));
				}
			for (int y = 3; y < h - 3; y++)
				for (int x = 3; x < w - 3; x++) {
					int i = y * w + x, c = colour(x, y);
					if (c == 1)
						continue;
					float v = (4 * map[i] + 2 * (map[i - 1] + map[i + 1] + map[i - w] + map[i + w]) + map[i - 2] + map[i + 2] + map[i - 2 * w] + map[i + 2 * w]) / 16;
					g[i] = pass < 2 ? v * (cfa[i - 1] + cfa[i + 1]) / 2 + (1 - v) * (cfa[i - w] + cfa[i + w]) / 2
							: cfa[i] + v * (g[i - 1] - rgb[c][i - 1] + g[i + 1] - rgb[c][i + 1]) / 2 + (1 - v) * (g[i - w] - rgb[c][i - w] + g[i + w] - rgb[c][i + w]) / 2;
				}
			chroma(cfa, rgb, w, h, 3);
		}
	}

	/***************************************************************************
	* chroma() : red and blue of the pixels m or more from the edge from the colour differences to
	* the green: at a green pixel the mean over its two neighbours of each band, at a red or blue
	* pixel the mean over its four diagonal neighbours of the other band.
	***************************************************************************/
	private void chroma(float[] cfa, float[][] rgb, int w, int h, int m) {
		float[] g = rgb[1];
		for (int y = m; y < h - m; y++)
			for (int x = m; x < w - m; x++) {
				int i = y * w + x;
				if (colour(x, y) == 1) {
					rgb[colour(x + 1, y)][i] = g[i] + (cfa[i - 1] - g[i - 1] + cfa[i + 1] - g[i + 1]) / 2;
					rgb[colour(x, y + 1)][i] = g[i] + (cfa[i - w] - g[i - w] + cfa[i + w] - g[i + w]) / 2;
				} else
					rgb[2 - colour(x, y)][i] = g[i] + (cfa[i - w - 1] - g[i - w - 1] + cfa[i - w + 1] - g[i - w + 1] + cfa[i + w - 1] - g[i + w - 1]
							+ cfa[i + w + 1] - g[i + w + 1]) / 4;
			}
	}

	/** v kept between a and b. */
	private static float ulim(float v, float a, float b) {
		return Math.max(Math.min(v, Math.max(a, b)), Math.min(a, b));
	}

	private int colour(int x, int y) {
		return this.cell[(y & 1) * 2 + (x & 1)];
	}
}
