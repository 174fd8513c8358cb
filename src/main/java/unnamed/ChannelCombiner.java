/*
 * Holds, as plain fields, every input and output that ChannelCombineTask's ONE and FIVE name lists
 * assign by reflection, plus clamp helpers. Fields are found by name, so renaming one makes
 * getDeclaredField throw NoSuchFieldException and the combine fails.
 */
package unnamed;

import java.awt.image.BufferedImage;

/*******************************************************************************
* ChannelCombiner : settings, channels and result of the one-, five- and
* seven-channel combine workers (CombineOneChannelFloatBufferWorker,
* CombineFiveChannel*Worker, CombineSevenChannelBufferedImageWorker), each
* under the names its worker reads; ChannelCombineTask fills them.
*******************************************************************************/
class ChannelCombiner {

	/**
	 * Channel frame records for the image workers: channel1Images to channel7Images under the
	 * seven-channel names, images1 to images5 under the five-channel names.
	 */
	Object[] channel1Images, channel2Images, channel3Images, channel4Images, channel5Images, channel6Images,
		channel7Images, images1, images2, images3, images4, images5;
	/**
	 * Channel samples for the float workers; outputBuffer and outputFloats receive the width ×
	 * height × 3 RGB samples that the task copies into its raster.
	 */
	float[] channelData1, channelData2, channelData3, channelData4, channelData5, inputBuffer, outputBuffer,
		outputFloats;
	BufferedImage outputImage;
	/**
	 * These get the whole {width, height} array; only a field of type int gets just its first
	 * element.
	 */
	int[] imageSize, widths;
	boolean colorCorrect, useLuminance;
	/**
	 * For each channel, channelOffset#, pivotFactor#, channelGain#, channelLevel# and
	 * channelRange# hold black, background factor, gain, median and mean, as black#, refFactor#,
	 * gain#, level# and divisor# do for five channels; colorDepth and colorSpace get the white
	 * level.
	 */
	float alpha1, alpha2, alpha3, alpha4, alpha5, baseline, black1, black2, black3, black4, black5, blueCoef1,
		blueCoef2, blueCoef3, blueCoef4, blueCoef5, channel1Blue, channel2Blue, channel3Blue, channel4Blue,
		channel5Blue, channel6Blue, channel7Blue, channelGain1, channelGain2, channelGain3, channelGain4,
		channelGain5, channelGain6, channelGain7, channel1Green, channel2Green, channel3Green, channel4Green,
		channel5Green, channel6Green, channel7Green, channelLevel1, channelLevel2, channelLevel3, channelLevel4,
		channelLevel5, channelLevel6, channelLevel7, channelOffset1, channelOffset2, channelOffset3,
		channelOffset4, channelOffset5, channelOffset6, channelOffset7, channelRange1, channelRange2,
		channelRange3, channelRange4, channelRange5, channelRange6, channelRange7, channel1Red, channel2Red,
		channel3Red, channel4Red, channel5Red, channel6Red, channel7Red, colorDepth, colorSpace, divisor1,
		divisor2, divisor3, divisor4, divisor5, exposure, gain1, gain2, gain3, gain4, gain5, greenCoef1,
		greenCoef2, greenCoef3, greenCoef4, greenCoef5, level1, level2, level3, level4, level5, lumaScale,
		luminanceScale, luminanceWeight1, luminanceWeight2, luminanceWeight3, luminanceWeight4, luminanceWeight5,
		luminanceWeight6, luminanceWeight7, offset, outputLevel, outputOffset, outputRange, pivotFactor1,
		pivotFactor2, pivotFactor3, pivotFactor4, pivotFactor5, pivotFactor6, pivotFactor7, redCoef1, redCoef2,
		redCoef3, redCoef4, redCoef5, refFactor1, refFactor2, refFactor3, refFactor4, refFactor5;

	/***************************************************************************
	* normalizeColor() : the value kept within [0, max]; the float forms
	* serve the float-buffer workers
	***************************************************************************/
	double normalizeColor(double value, double max) { return Math.max(0.0, Math.min(value, max)); }
	/**
	 * Clamps in double, then narrows: -3 gives 0, and 70000 with max 65535 gives 65535. NaN passes
	 * through, and a negative max gives 0.
	 */
	float normalizeColor(float value, double max) { return (float) Math.max(0.0, Math.min(value, max)); }
	double clampDouble(double value, double max) { return Math.max(0.0, Math.min(value, max)); }
	float clampFloat(float value, double max) { return (float) Math.max(0.0, Math.min(value, max)); }
}
