package unnamed;

import java.util.Locale;

/**
 * Writes a number in at most width characters: plain decimals while they fit and keep three
 * significant digits, else E notation with as many digits as fit.
 */
public class NumberFormatter
{
    public static String format(double value, int width)
    {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        String text = null;
        for (int decimals = width; decimals >= 0 && text == null; decimals--) {
            String plain = String.format(Locale.ROOT, "%." + decimals + "f", value);
            if (plain.length() <= width) {
                text = plain;
            }
        }
        if (text != null && (value == 0.0 || Math.abs(Double.parseDouble(text) - value) <= Math.abs(value) * 1e-3)) {
            return text;
        }
        for (int decimals = width; decimals > 0; decimals--) {
            String e = String.format(Locale.ROOT, "%." + decimals + "E", value);
            if (e.length() <= width) {
                return e;
            }
        }
        return String.format(Locale.ROOT, "%.0E", value);
    }
}
