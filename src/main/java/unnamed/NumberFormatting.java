package unnamed;

/** NumberFormatter under the name StarAnalyzer uses. */
public class NumberFormatting extends NumberFormatter
{
    public static String formatToWidth(double value, int width)
    {
        return format(value, width);
    }
}
