package unnamed;

/** ColorSpaceConverter under the name some channel combiners use. */
public class ColorMatrix extends ColorSpaceConverter
{
}
