package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Copies a BufferedImage into a new one of the same colour model and raster layout. With
 * copyPixels false the copy has the same layout but all samples 0.
 */
class ImageCopier
{
	static BufferedImage copy(BufferedImage image, boolean copyPixels)
	{
		WritableRaster raster = image.getRaster().createCompatibleWritableRaster();
		if (copyPixels)
			{
			raster.setRect(image.getRaster());
			}
		return new BufferedImage(image.getColorModel(), raster, image.isAlphaPremultiplied(), null);
	}
}
