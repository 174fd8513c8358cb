package unnamed;

import java.util.Arrays;

/**
 * Levels of image samples: location(values, width, height) is the median of the width × height
 * samples of one channel (the level CalibrationTask writes as a master flat's channel value);
 * compute(imageSet) is the white level an image set carries in slot 23.
 */
class ImageSaturationLevel
{
	static double compute(Object[] imageSet)
	{
		return ((Number) imageSet[23]).doubleValue();
	}

	static double location(double[] values, int width, int height)
	{
		return FrameAreaCalculator.median(Arrays.copyOf(values, Math.min(values.length, width * height)));
	}
}
