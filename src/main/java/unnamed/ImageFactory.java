package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/** RasterConverter under the name CalibrationTask uses. */
class ImageFactory
{
	static BufferedImage createImage(WritableRaster raster)
	{
		return RasterConverter.toImage(raster);
	}
}
