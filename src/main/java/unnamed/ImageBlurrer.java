package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Gaussian blur of a master flat. Level 1 to 5 is the standard deviation in pixels (of the colour
 * plane for CFA data); level 0 returns a plain copy. blurCfa blurs each of the four pixel
 * positions of the 2x2 CFA cell on its own, so no colours are mixed.
 */
class ImageBlurrer
{
	BufferedImage blur(BufferedImage image, int level)
	{
		return blur(image, level, 1);
	}

	BufferedImage blurCfa(BufferedImage image, String cfaPattern, int level)
	{
		return blur(image, level, 2);
	}

	/** Blurs every band; step 2 treats the four sub-grids of a 2x2 cell as separate planes. */
	private static BufferedImage blur(BufferedImage image, int level, int step)
	{
		BufferedImage out = ImageCopier.copy(image, true);
		if (level <= 0)
			{
			return out;
			}
		float[] kernel = kernel(level);
		Raster in = image.getRaster();
		WritableRaster raster = out.getRaster();
		int width = in.getWidth();
		int height = in.getHeight();
		for (int band = 0; band < in.getNumBands(); band ++)
			{
			float[] samples = in.getSamples(0, 0, width, height, band, (float[]) null);
			// integer samples are kept within their type's range, float samples only above 0
			float maxValue = raster.getDataBuffer().getDataType() < java.awt.image.DataBuffer.TYPE_FLOAT
					? (float) ((1L << in.getSampleModel().getSampleSize(band)) - 1) : Float.MAX_VALUE;
			for (int oy = 0; oy < step; oy ++)
				{
				for (int ox = 0; ox < step; ox ++)
					{
					int w = (width - ox + step - 1) / step;
					int h = (height - oy + step - 1) / step;
					float[] plane = new float[w * h];
					for (int y = 0; y < h; y ++)
						{
						for (int x = 0; x < w; x ++)
							{
							plane[x + y * w] = samples[ox + x * step + (oy + y * step) * width];
							}
						}
					plane = new ConvolutionFilter(convolve(plane, w, h, kernel), w, h, kernel, maxValue).filter();
					for (int y = 0; y < h; y ++)
						{
						for (int x = 0; x < w; x ++)
							{
							samples[ox + x * step + (oy + y * step) * width] = plane[x + y * w];
							}
						}
					}
				}
			if (raster.getDataBuffer().getDataType() < java.awt.image.DataBuffer.TYPE_FLOAT)
				{
				// integer samples are rounded, not cut off
				for (int i = 0; i < samples.length; i ++) samples[i] = Math.round(samples[i]);
				}
			raster.setSamples(0, 0, width, height, band, samples);
			}
		return out;
	}

	/** Normalised Gaussian of standard deviation sigma, radius 3 sigma. */
	private static float[] kernel(double sigma)
	{
		int radius = (int) Math.ceil(3.0 * sigma);
		float[] kernel = new float[2 * radius + 1];
		for (int i = -radius; i <= radius; i ++)
			{
			kernel[i + radius] = (float) Math.exp(-0.5 * i * i / (sigma * sigma));
			}
		return kernel;
	}

	/** The pass along rows (ConvolutionFilter does the columns); near the edges only the taps inside the plane count. */
	private static float[] convolve(float[] plane, int w, int h, float[] kernel)
	{
		float[] out = new float[plane.length];
		int radius = kernel.length / 2;
		for (int y = 0; y < h; y ++)
			{
			for (int x = 0; x < w; x ++)
				{
				double sum = 0.0;
				double weight = 0.0;
				for (int i = -radius; i <= radius; i ++)
					{
					int xx = x + i;
					if (xx >= 0 && xx < w)
						{
						sum += kernel[i + radius] * plane[xx + y * w];
						weight += kernel[i + radius];
						}
					}
				out[x + y * w] = (float) (sum / weight);
				}
			}
		return out;
	}
}
