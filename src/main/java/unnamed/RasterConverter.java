package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * Wraps a raster (1 band gray or 3 bands RGB, any sample type) in a BufferedImage without copying
 * its data.
 */
public class RasterConverter {

	public static BufferedImage toImage(WritableRaster raster) {
		ColorSpace cs = ColorSpace.getInstance(raster.getNumBands() == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		return wrap(raster, cs);
	}

	/** Same as toImage; the name JpegProcessingWorker uses. */
	public static BufferedImage convert(WritableRaster raster) {
		return toImage(raster);
	}

	/**
	 * Tags the image with the named colour space. Java holds a profile for sRGB only, so any other
	 * name throws, and the caller falls back to the plain image.
	 */
	public static BufferedImage convertWithColorSpace(WritableRaster raster, String colorSpace) throws IOException {
		if (!"sRGB".equals(colorSpace)) throw new IOException("no ICC profile available for " + colorSpace);
		return toImage(raster);
	}

	private static BufferedImage wrap(WritableRaster raster, ColorSpace cs) {
		ComponentColorModel cm = new ComponentColorModel(cs, false, false, Transparency.OPAQUE,
			raster.getDataBuffer().getDataType());
		return new BufferedImage(cm, raster, false, null);
	}
}
