/*
 * Forwards each call unchanged to the inherited DoubleArrays invert or copy; no state and no extra
 * checks are added.
 */
package unnamed;

/** DoubleArrays under the names RegistrationTask uses. */
public class GenericMatrix extends DoubleArrays
{
    /**
     * Returns invert's result as it is, so callers must handle a null result just as solve in
     * GaussianStarAnalyser does.
     */
    public static double[][] inverse(double[][] m)
    {
        return invert(m);
    }

    public static Object[][] copyTable(Object[][] table)
    {
        return copy(table);
    }

    public static Object[][][] copyFramePairs(Object[][][] framePairs)
    {
        return copy(framePairs);
    }
}
