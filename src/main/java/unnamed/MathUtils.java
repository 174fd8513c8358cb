/*
 * Static helpers: sums over every element, and lengths from the first two entries only.
 */
package unnamed;

public class MathUtils
{
    public static double sum(double[] values)
    {
        double sum = 0.0;
        for (double v : values) {
            sum += v;
        }
        return sum;
    }

    public static float sum(float[] values)
    {
        // Accumulates in float; an empty array sums to 0.
        float sum = 0f;
        for (float v : values) {
            sum += v;
        }
        return sum;
    }

    /** Length of the shift (values[0], values[1]). */
    public static float magnitude(float[] values)
    {
        // Squares in double before the root, then narrowed to float.
        return (float) Math.sqrt(values[0] * (double) values[0] + values[1] * (double) values[1]);
    }

    public static float magnitude(double[] values)
    {
        return (float) Math.sqrt(values[0] * values[0] + values[1] * values[1]);
    }
}
