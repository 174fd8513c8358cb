package unnamed;

public class TextPadding
{
    /** Puts spaces before text up to width characters; longer text is returned as it is. */
    public static String padToWidth(String text, int width)
    {
        StringBuilder padded = new StringBuilder(width);
        for (int i = text.length(); i < width; i++) {
            padded.append(' ');
        }
        return padded.append(text).toString();
    }
}
