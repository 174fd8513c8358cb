package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/***************************************************************************
* RegionSampler : samples of a region of an image. sampleLuminance and sampleRegions take the
* region by offset and length and return image-sized planes (zero outside the region), the way
* StarAnalyzer.analyseRegion uses them as its luminance map; sample takes inclusive bounds.
***************************************************************************/
class RegionSampler
{
	/***************************************************************************
	* sampleLuminance() : image-sized plane with the band sum of the region's pixels
	***************************************************************************/
	static float[] sampleLuminance(int x0, int y0, int xLen, int yLen, BufferedImage image)
	{
		float[][] bands = sampleRegions(x0, y0, xLen, yLen, image);
		float[] sum = bands[0].clone();
		for (int b = 1; b < bands.length; b++)
			for (int i = 0; i < sum.length; i++) sum[i] += bands[b][i];
		return sum;
	}

	/***************************************************************************
	* sampleRegions() : one image-sized plane per band with the region's pixels
	***************************************************************************/
	static float[][] sampleRegions(int x0, int y0, int xLen, int yLen, BufferedImage image)
	{
		Raster raster = image.getRaster();
		int width = image.getWidth();
		float[][] planes = new float[raster.getNumBands()][width * image.getHeight()];
		for (int b = 0; b < planes.length; b++)
			for (int y = y0; y < y0 + yLen; y++)
				for (int x = x0; x < x0 + xLen; x++) planes[b][x + y * width] = raster.getSampleFloat(x, y, b);
		return planes;
	}

	/***************************************************************************
	* sample() : band of the columns x0..x1 and rows y0..y1 (inclusive) into out, row by row
	***************************************************************************/
	static void sample(int x0, int x1, int y0, int y1, BufferedImage image, int band, float[] out)
	{
		image.getRaster().getSamples(x0, y0, x1 - x0 + 1, y1 - y0 + 1, band, out);
	}
}
