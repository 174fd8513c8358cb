package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.Arrays;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;

/***************************************************************************
* StarLuminosityProfileWorker : fourth star analysis stage. For every probed star it takes the
* sky background (column 6: the luminance minus the initial star map at the peak), the half-max
* level (7) and the background noise (8), walks the luminance profiles from the peak along x and
* y until they fall below 5 % of the peak or 3 times the noise and keeps their half-lengths as
* the initial widths (16, 17). Within a circle one pixel wider it sums the luminosity (5) and,
* for colour data, each band less its median on a ring around the circle (26-28; mono data gets
* the luminosity in all three), and marks the circle in the star mask. A star without luminosity
* is rejected. Returns false when no star is left. regions (sampled regions) is not read.
***************************************************************************/
public class StarLuminosityProfileWorker extends SwingWorker<Object, Void>
{
	final StarAnalyzer owner;

	public StarLuminosityProfileWorker(StarAnalyzer owner, Object regions)
	{
		this.owner = owner;
	}

	@Override
	protected Object doInBackground()
	{
		ConsoleWindow.writeLine("3) ANALYSE STARS: " + owner.imageName + ": measuring star luminosity profiles, background and noise...");
		int width = owner.width, height = owner.height;
		float[] lum = StarAnalyzer.luminanceMap, map = StarAnalyzer.scratchFloats;
		Raster raster = owner.numBands == 3 ? ((BufferedImage) owner.images[1]).getRaster() : null;
		Arrays.fill(StarAnalyzer.starMask, 0);
		int left = 0;
		for (float[] row : owner.rawStars) {
			if (row[0] == 0 || isCancelled()) continue;
			int x = (int) row[1], y = (int) row[2], i = x + y * width;
			float sky = lum[i] - map[i], amp = row[3] - sky;
			row[6] = sky;
			row[7] = sky + amp / 2f;
			row[8] = owner.residualNoise;
			float floor = Math.max(0.05f * amp, 3f * owner.residualNoise);
			row[16] = (walk(lum, x, y, -1, 0, sky, floor) + walk(lum, x, y, 1, 0, sky, floor)) / 2f;
			row[17] = (walk(lum, x, y, 0, -1, sky, floor) + walk(lum, x, y, 0, 1, sky, floor)) / 2f;
			int r = (int) Math.max(row[16], row[17]) + 1;
			float[] ring = new float[3];
			if (raster != null) {
				for (int b = 0; b < 3; b++) ring[b] = ringMedian(raster, b, x, y, r + 1, r + 3);
			}
			float sum = 0;
			float[] colour = new float[3];
			for (int yy = Math.max(0, y - r); yy <= Math.min(height - 1, y + r); yy++) {
				for (int xx = Math.max(0, x - r); xx <= Math.min(width - 1, x + r); xx++) {
					if ((xx - x) * (xx - x) + (yy - y) * (yy - y) > r * r) continue;
					int j = xx + yy * width;
					sum += lum[j] - sky;
					StarAnalyzer.starMask[j] = 1;
					for (int b = 0; raster != null && b < 3; b++) colour[b] += raster.getSampleFloat(xx, yy, b) - ring[b];
				}
			}
			row[5] = sum;
			for (int b = 0; b < 3; b++) row[26 + b] = raster != null ? colour[b] : sum;
			if (!(sum > 0) || !(amp > 0)) {
				row[0] = 0;
				continue;
			}
			left++;
		}
		ConsoleWindow.writeLine("3) ANALYSE STARS: " + owner.imageName + ": " + left + " stars with a luminosity profile");
		return left > 0;
	}

	/***************************************************************************
	* walk() : pixels from (x, y) in direction (dx, dy) until luminance minus sky is below floor
	***************************************************************************/
	private float walk(float[] lum, int x, int y, int dx, int dy, float sky, float floor)
	{
		int n = 0;
		while (x + (n + 1) * dx >= 0 && x + (n + 1) * dx < owner.width && y + (n + 1) * dy >= 0 && y + (n + 1) * dy < owner.height
				&& lum[x + (n + 1) * dx + (y + (n + 1) * dy) * owner.width] - sky >= floor && n < owner.edgeMargin * 4) n++;
		return n + 0.5f;
	}

	/***************************************************************************
	* ringMedian() : median of band on the ring of radii inner to outer around (x, y)
	***************************************************************************/
	private float ringMedian(Raster raster, int band, int x, int y, int inner, int outer)
	{
		float[] values = new float[(2 * outer + 1) * (2 * outer + 1)];
		int n = 0;
		for (int yy = Math.max(0, y - outer); yy <= Math.min(owner.height - 1, y + outer); yy++)
			for (int xx = Math.max(0, x - outer); xx <= Math.min(owner.width - 1, x + outer); xx++) {
				int d2 = (xx - x) * (xx - x) + (yy - y) * (yy - y);
				if (d2 >= inner * inner && d2 <= outer * outer) values[n++] = raster.getSampleFloat(xx, yy, band);
			}
		Arrays.sort(values, 0, n);
		return n > 0 ? values[n / 2] : 0f;
	}
}
