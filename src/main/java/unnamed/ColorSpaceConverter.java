package unnamed;

/**
 * RGB to HSV and back for the channel combiners. Hue and saturation lie in [0, 1]; value is the
 * largest of r, g and b, in their units. ColorConverter, ColorMatrix and ChannelMapper are the
 * same class under other names.
 */
public class ColorSpaceConverter
{
    /** {r, g, b} to {hue, saturation, value}. */
    public static double[] rgbToHsv(double[] rgb)
    {
        double max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        double min = Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
        double delta = max - min;
        double hue = 0.0;
        if (delta > 0.0) {
            if (max == rgb[0]) {
                hue = (rgb[1] - rgb[2]) / delta;
            } else if (max == rgb[1]) {
                hue = 2.0 + (rgb[2] - rgb[0]) / delta;
            } else {
                hue = 4.0 + (rgb[0] - rgb[1]) / delta;
            }
            hue /= 6.0;
            if (hue < 0.0) {
                hue += 1.0;
            }
        }
        double saturation = (max > 0.0) ? delta / max : 0.0;
        return new double[] { hue, saturation, max };
    }

    public static double[] convert(double[] rgb)
    {
        return rgbToHsv(rgb);
    }

    public static double[] fromRgb(double[] rgb)
    {
        return rgbToHsv(rgb);
    }

    /** {hue, saturation, value} to {r, g, b}, each kept within [0, max]. */
    public static double[] hsvToRgb(double[] hsv, double max)
    {
        double h = (hsv[0] - Math.floor(hsv[0])) * 6.0;
        double v = hsv[2];
        double c = v * hsv[1];
        double x = c * (1.0 - Math.abs(h % 2.0 - 1.0));
        double m = v - c;
        double r, g, b;
        switch ((int) h) {
            case 0: r = c; g = x; b = 0; break;
            case 1: r = x; g = c; b = 0; break;
            case 2: r = 0; g = c; b = x; break;
            case 3: r = 0; g = x; b = c; break;
            case 4: r = x; g = 0; b = c; break;
            default: r = c; g = 0; b = x; break;
        }
        return new double[] { clamp(r + m, max), clamp(g + m, max), clamp(b + m, max) };
    }

    public static double[] toRgb(double[] hsv, double max)
    {
        return hsvToRgb(hsv, max);
    }

    private static double clamp(double value, double max)
    {
        return Math.max(0.0, Math.min(value, max));
    }
}
