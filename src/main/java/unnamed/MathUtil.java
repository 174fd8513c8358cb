/*
 * Two static wrappers, each returning Math.pow(base, exponent) unchanged.
 */
package unnamed;

public class MathUtil
{
    public static double power(double base, double exponent)
    {
        return Math.pow(base, exponent);
    }

    public static double pow(double base, double exponent)
    {
        return Math.pow(base, exponent);
    }
}
