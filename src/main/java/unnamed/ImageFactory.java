package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;

/**
 * Wraps a raster in a BufferedImage: three bands as sRGB, otherwise one grey band, with the
 * raster's own data type.
 */
class ImageFactory
{
	static BufferedImage createImage(WritableRaster raster)
	{
		ColorSpace space = ColorSpace.getInstance(raster.getNumBands() == 3 ? ColorSpace.CS_sRGB : ColorSpace.CS_GRAY);
		ComponentColorModel model = new ComponentColorModel(space, false, false, Transparency.OPAQUE,
				raster.getDataBuffer().getDataType());
		return new BufferedImage(model, raster, false, null);
	}
}
