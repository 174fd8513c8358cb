package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.Arrays;

/** Statistics of sample arrays and the white level of a frame. */
public class StatsUtil
{
    /**
     * The white level of a frame: slot 23 when it is set, else the largest sample its data type
     * holds (1.0 for float and double data).
     */
    public static double normalizationOf(Object[] frame)
    {
        if (frame[23] instanceof Number) {
            return ((Number) frame[23]).doubleValue();
        }
        switch (((BufferedImage) frame[1]).getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_BYTE:
                return 255.0;
            case DataBuffer.TYPE_USHORT:
                return 65535.0;
            case DataBuffer.TYPE_SHORT:
                return Short.MAX_VALUE;
            case DataBuffer.TYPE_INT:
                return Integer.MAX_VALUE;
            default:
                return 1.0;
        }
    }

    /** Median; with copy false the values are sorted in place. NaN for no values. */
    public static float median(float[] values, boolean copy)
    {
        if (values.length == 0) {
            return Float.NaN;
        }
        float[] sorted = copy ? values.clone() : values;
        Arrays.sort(sorted);
        int mid = sorted.length / 2;
        return ((sorted.length & 1) != 0) ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2f;
    }

    /** Root mean square distance from center; sample divides by n - 1 instead of n. */
    public static float standardDeviation(float[] values, float center, boolean sample)
    {
        double sum = 0.0;
        for (float v : values) {
            sum += (v - center) * (double) (v - center);
        }
        return (float) Math.sqrt(sum / (sample ? values.length - 1 : values.length));
    }

    /** Median absolute deviation from median, × 1.4826 (the Gaussian sigma); values become the deviations. */
    public static double dispersion(float[] values, float median)
    {
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.abs(values[i] - median);
        }
        return 1.4826 * median(values, false);
    }
}
