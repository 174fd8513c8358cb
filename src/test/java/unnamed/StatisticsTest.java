/*
 * Checks the statistics helpers against small hand-worked arrays: median and deviation, a frame's
 * white level, value and weight combinations, and a channel level.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class StatisticsTest
{
    @Test
    void medianAndDeviationLeaveTheSamplesInPlace()
    {
        float[] samples = { 5f, 1f, 4f, 2f };
        // With an even count, the sorted values 1, 2, 4, 5 give (2 + 4) / 2 = 3; the next line
        // checks that the array was not reordered.
        assertEquals(3f, StatsUtil.median(samples, true));
        assertArrayEquals(new float[] { 5f, 1f, 4f, 2f }, samples);
        assertEquals(4f, StatsUtil.median(new float[] { 9f, 4f, 1f }, true));
        // The squared deviations from 3 sum to 4 + 4 + 1 + 1 = 10, and that sum is divided by n -
        // 1 = 3.
        assertEquals((float) Math.sqrt(10.0 / 3.0), StatsUtil.standardDeviation(samples, 3f, true), 1e-6f);
    }

    @Test
    void whiteLevelComesFromSlot23OrTheDataType()
    {
        Object[] frame = new Object[50];
        frame[1] = new BufferedImage(2, 2, BufferedImage.TYPE_USHORT_GRAY);
        // With slot 23 empty, the 16-bit unsigned image type gives 65535.
        assertEquals(65535.0, StatsUtil.normalizationOf(frame));
        frame[23] = 1.0;
        assertEquals(1.0, FrameAreaCalculator.calculate(frame));
    }

    @Test
    void integrationStatisticsUseTheWeights()
    {
        float[][] valueWeight = { { 10f, 1f }, { 20f, 3f }, { 100f, 0f } };
        // Weighted mean (10 * 1 + 20 * 3 + 100 * 0) / 4 = 17.5, so the weight-0 entry counts for
        // nothing.
        assertEquals(17.5f, FrameAreaCalculator.combine(valueWeight), 1e-6f);
        assertEquals(20f, FrameAreaCalculator.combine(valueWeight, false));
        assertEquals(100f, FrameAreaCalculator.combineByThirdMode(valueWeight));
        assertEquals(15f, FrameAreaCalculator.combine(new float[] { 10f, 20f }, false));
        // When every weight is zero the result is 0 rather than 0 / 0.
        assertEquals(0f, FrameAreaCalculator.combine(new float[][] { { 10f, 0f } }));
    }

    @Test
    void channelLevelIsMedianOrMean()
    {
        double[] level = { 1, 2, 9 };
        assertEquals(2.0, FrameAreaCalculator.compute(level, true));
        // The mean is (1 + 2 + 9) / 3 = 4, while the median of 2 ignores the outlier 9.
        assertEquals(4.0, FrameAreaCalculator.compute(level, false));
    }
}
