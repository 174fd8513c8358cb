package unnamed;

/** ColorSpaceConverter under the name the five-channel combiners use. */
public class ColorConverter extends ColorSpaceConverter
{
}
