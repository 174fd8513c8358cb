package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Builds new image sets (Object[] frame records, the image in slot 1) from old ones. Every other
 * slot of the result holds the same object as the source's. FrameDataCopier and ImageBuilder are
 * the same class under other names.
 */
public class ChannelSelector
{
    /** The set with one band of its image kept, as a one-band image. */
    public static Object[] selectChannel(Object[] set, int channel)
    {
        return selectChannels(set, new int[] { channel });
    }

    /** The set with the mean of the red, green and blue bands, as a one-band image. */
    public static Object[] selectRGBLuminance(Object[] set)
    {
        return selectChannels(set, new int[] { 0, 1, 2 });
    }

    /** The mean of the listed bands as a one-band image; with no band listed, of bands 0 to 2. */
    public static Object[] selectChannels(Object[] set, int... channels)
    {
        if (channels.length == 0) {
            channels = new int[] { 0, 1, 2 };
        }
        WritableRaster source = ((BufferedImage) set[1]).getRaster();
        int width = source.getWidth();
        int height = source.getHeight();
        BufferedImage image = newImage(source.getDataBuffer().getDataType(), width, height, 1);
        double[] sum = new double[width];
        double[] band = new double[width];
        for (int y = 0; y < height; y++) {
            Arrays.fill(sum, 0.0);
            for (int c : channels) {
                source.getSamples(0, y, width, 1, c, band);
                for (int x = 0; x < width; x++) {
                    sum[x] += band[x];
                }
            }
            for (int x = 0; x < width; x++) {
                sum[x] /= channels.length;
            }
            image.getRaster().setSamples(0, y, width, 1, 0, sum);
        }
        Object[] result = set.clone();
        result[1] = image;
        return result;
    }

    /**
     * A copy of the set. With shareImage its slot 1 is the same image; without, a new image with
     * the same layout and pixels, so the two sets can be written apart.
     */
    public static Object[] select(Object[] set, boolean shareImage)
    {
        Object[] result = set.clone();
        if (!shareImage) {
            result[1] = ImageCopier.copy((BufferedImage) set[1], true);
        }
        return result;
    }

    /**
     * A set like template whose image is new and of dataType, as wide and high as the template's:
     * with allBands it has the template's bands and samples, else one band of zeros.
     */
    public static Object[] createImageSet(Object[] template, int dataType, boolean allBands)
    {
        WritableRaster source = ((BufferedImage) template[1]).getRaster();
        int bands = allBands ? source.getNumBands() : 1;
        BufferedImage image = newImage(dataType, source.getWidth(), source.getHeight(), bands);
        if (allBands) {
            image.getRaster().setRect(source);
        }
        Object[] result = template.clone();
        result[1] = image;
        return result;
    }

    /** The set with its image cut to the columns left..right and rows top..bottom, inclusive. */
    public static Object[] cropToBounds(Object[] set, int left, int top, int right, int bottom)
    {
        BufferedImage source = (BufferedImage) set[1];
        int width = right - left + 1;
        int height = bottom - top + 1;
        WritableRaster raster = source.getRaster().createCompatibleWritableRaster(width, height);
        raster.setRect(source.getRaster().createChild(left, top, width, height, 0, 0, null));
        Object[] result = set.clone();
        result[1] = new BufferedImage(source.getColorModel(), raster, source.isAlphaPremultiplied(), null);
        return result;
    }

    private static BufferedImage newImage(int dataType, int width, int height, int bands)
    {
        ColorSpace space = ColorSpace.getInstance((bands == 1) ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        ComponentColorModel model = new ComponentColorModel(space, false, false, Transparency.OPAQUE, dataType);
        return new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false, null);
    }
}
