package unnamed;

/** Rounds settings and readings to two decimals, e.g. a kappa of 2.59375 to 2.59. */
public class FloatRounder
{
    public static float round(float value)
    {
        return Math.round(value * 100.0) / 100f;
    }

    public static double round(double value)
    {
        return Math.round(value * 100.0) / 100.0;
    }
}
