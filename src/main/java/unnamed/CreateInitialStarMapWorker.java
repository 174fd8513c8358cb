package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;

/***************************************************************************
* CreateInitialStarMapWorker : first star analysis stage. Builds the initial star map in
* StarAnalyzer.scratchFloats: the luminance map minus its sky background, the median of 32 x 32
* pixel tiles interpolated bilinearly between tile centres. Sets the owner's residualNoise to the
* pixel noise of the star map, its MAD x 1.4826, which holds for spatially correlated
* (debayered) noise too.
***************************************************************************/
public class CreateInitialStarMapWorker extends SwingWorker<Object, Void>
{
	private static final int TILE = 32;
	final StarAnalyzer owner;

	public CreateInitialStarMapWorker(StarAnalyzer owner)
	{
		this.owner = owner;
	}

	@Override
	protected Object doInBackground()
	{
		ConsoleWindow.writeLine("3) ANALYSE STARS: " + owner.imageName + ": creating initial star map...");
		int width = owner.width, height = owner.height;
		float[] lum = StarAnalyzer.luminanceMap;

		// tile medians of the sky background
		int tilesX = Math.max(1, (width + TILE / 2) / TILE), tilesY = Math.max(1, (height + TILE / 2) / TILE);
		float[][] level = new float[tilesY][tilesX];
		for (int ty = 0; ty < tilesY; ty++) {
			int y0 = ty * height / tilesY, y1 = (ty + 1) * height / tilesY;
			for (int tx = 0; tx < tilesX; tx++) {
				int x0 = tx * width / tilesX, x1 = (tx + 1) * width / tilesX;
				float[] tile = new float[(x1 - x0) * (y1 - y0)];
				int n = 0;
				for (int y = y0; y < y1; y++)
					for (int x = x0; x < x1; x++) tile[n++] = lum[x + y * width];
				Arrays.sort(tile);
				level[ty][tx] = tile[n / 2];
			}
			if (isCancelled()) return null;
		}

		// star map = luminance minus the interpolated background
		float[] map = StarAnalyzer.scratchFloats;
		for (int y = 0; y < height; y++) {
			float fy = Math.max(0f, Math.min(tilesY - 1f, (y + 0.5f) * tilesY / height - 0.5f));
			int ty = (int) fy, ty1 = Math.min(ty + 1, tilesY - 1);
			float wy = fy - ty;
			for (int x = 0; x < width; x++) {
				float fx = Math.max(0f, Math.min(tilesX - 1f, (x + 0.5f) * tilesX / width - 0.5f));
				int tx = (int) fx, tx1 = Math.min(tx + 1, tilesX - 1);
				float wx = fx - tx;
				float sky = (1 - wy) * ((1 - wx) * level[ty][tx] + wx * level[ty][tx1]) + wy * ((1 - wx) * level[ty1][tx] + wx * level[ty1][tx1]);
				map[x + y * width] = lum[x + y * width] - sky;
			}
		}
		float[] samples = map.clone();
		owner.residualNoise = (float) StatsUtil.dispersion(samples, StatsUtil.median(samples, false));
		ConsoleWindow.writeLine("3) ANALYSE STARS: " + owner.imageName + ": residual noise " + NumberFormatter.format(owner.residualNoise, 10));
		return null;
	}
}
