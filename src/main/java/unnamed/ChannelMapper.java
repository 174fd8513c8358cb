package unnamed;

/** ColorSpaceConverter under the names the channel combiners use for HSV to RGB. */
public class ChannelMapper extends ColorSpaceConverter
{
    public static double[] map(double[] hsv, double max)
    {
        return hsvToRgb(hsv, max);
    }

    public static double[] mapChannels(double[] hsv, double max)
    {
        return hsvToRgb(hsv, max);
    }
}
