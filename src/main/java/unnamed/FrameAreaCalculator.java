package unnamed;

import java.util.Arrays;

/**
 * Per-pixel and per-frame statistics: the integration statistics chosen by
 * TalbeVik.integrationModes ([0] mean, [1] median, [2] maximum), the weight map value, channel
 * levels, the white level of a frame and the first FWHM estimate of star detection.
 */
public class FrameAreaCalculator
{
    /** The white level of a frame, as StatsUtil.normalizationOf. */
    public static double calculate(Object[] frame)
    {
        return StatsUtil.normalizationOf(frame);
    }

    /** The common level of several per-channel values: their mean. */
    public static double aggregate(double[] values)
    {
        return mean(values);
    }

    /** Weighted mean of samples given as rows {value, weight}; 0 when no weight is left. */
    public static float combine(float[][] samples)
    {
        return combine(samples, true);
    }

    /** Weighted mean, or with mean false the weighted median, of rows {value, weight}. */
    public static float combine(float[][] samples, boolean mean)
    {
        double total = 0.0;
        for (float[] s : samples) {
            total += s[1];
        }
        if (total == 0.0) {
            return 0f;
        }
        if (mean) {
            double sum = 0.0;
            for (float[] s : samples) {
                sum += (double) s[0] * s[1];
            }
            return (float) (sum / total);
        }
        float[][] sorted = samples.clone();
        Arrays.sort(sorted, (p, q) -> Float.compare(p[0], q[0]));
        double cumulative = 0.0;
        for (int i = 0; i < sorted.length; i++) {
            cumulative += sorted[i][1];
            if (cumulative == total / 2.0 && i + 1 < sorted.length) {
                return (sorted[i][0] + sorted[i + 1][0]) / 2f;
            }
            if (cumulative > total / 2.0) {
                return sorted[i][0];
            }
        }
        return sorted[sorted.length - 1][0];
    }

    /** The largest value of rows {value, weight}. */
    public static float combineByThirdMode(float[][] samples)
    {
        float max = Float.NEGATIVE_INFINITY;
        for (float[] s : samples) {
            max = Math.max(max, s[0]);
        }
        return max;
    }

    public static float combine(float[] values)
    {
        return combine(values, true);
    }

    /** Mean, or with mean false the median, of unweighted values. */
    public static float combine(float[] values, boolean mean)
    {
        if (mean) {
            double sum = 0.0;
            for (float v : values) {
                sum += v;
            }
            return (float) (sum / values.length);
        }
        return StatsUtil.median(values, true);
    }

    public static float combineByThirdMode(float[] values)
    {
        float max = Float.NEGATIVE_INFINITY;
        for (float v : values) {
            max = Math.max(max, v);
        }
        return max;
    }

    /**
     * The mean weight of the samples left at a pixel. Pixel weights (0..100) times frame weights
     * give 0..10000, the range IntegrationWorker2.scaleToByte maps onto a byte.
     */
    public static float weightMapValue(float[][] samples)
    {
        double sum = 0.0;
        for (float[] s : samples) {
            sum += s[1];
        }
        return (float) (sum / samples.length);
    }

    /** The median (median true) or the mean of values. */
    public static double compute(double[] values, boolean median)
    {
        return median ? median(values) : mean(values);
    }

    /** The FWHM estimate from the sizes of star candidates: their median. */
    public static double estimateFwhm(double[] sizes)
    {
        return median(sizes);
    }

    private static double mean(double[] values)
    {
        double sum = 0.0;
        for (double v : values) {
            sum += v;
        }
        return sum / values.length;
    }

    static double median(double[] values)
    {
        if (values.length == 0) {
            return Double.NaN;
        }
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int mid = sorted.length / 2;
        return ((sorted.length & 1) != 0) ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2.0;
    }
}
