/*
 * Holds per-channel inputs, one output image, a size array, a flag and many float parameters as
 * package-visible fields with no logic of its own; clampValue takes the smaller of value and max,
 * then the larger of that and zero, so clampValue(1.3, 1.0) gives 1.0 and clampValue(-0.2, 1.0)
 * gives 0.0.
 */
package unnamed;

import java.awt.image.BufferedImage;

/*******************************************************************************
* SixChannelCombiner : settings, channels and result of CombineSixChannelWorker;
* ChannelCombineTask fills them.
*******************************************************************************/
class SixChannelCombiner {

	/**
	 * Six separate slots, one per channel number; each stays null until assigned.
	 */
	Object[] channel1Images, channel2Images, channel3Images, channel4Images, channel5Images, channel6Images;
	/**
	 * Null until something stores a result here.
	 */
	BufferedImage combinedImage;
	int[] imageSize;
	boolean adjustLuminance;
	/**
	 * Every float starts at 0, so any value read before it is set counts as zero.
	 */
	float background1, background2, background3, background4, background5, background6, backgroundFactor1,
		backgroundFactor2, backgroundFactor3, backgroundFactor4, backgroundFactor5, backgroundFactor6,
		calibrationReference, ch1ToBlue, ch2ToBlue, ch3ToBlue, ch4ToBlue, ch5ToBlue, ch6ToBlue, ch1ToGreen,
		ch2ToGreen, ch3ToGreen, ch4ToGreen, ch5ToGreen, ch6ToGreen, ch1ToRed, ch2ToRed, ch3ToRed, ch4ToRed,
		ch5ToRed, ch6ToRed, channelCalibration1, channelCalibration2, channelCalibration3, channelCalibration4,
		channelCalibration5, channelCalibration6, channelOffset1, channelOffset2, channelOffset3, channelOffset4,
		channelOffset5, channelOffset6, channelScale1, channelScale2, channelScale3, channelScale4, channelScale5,
		channelScale6, luminanceFactor, luminanceWeight1, luminanceWeight2, luminanceWeight3, luminanceWeight4,
		luminanceWeight5, luminanceWeight6, outputOffset, outputRange, targetBackground;

	/***************************************************************************
	* clampValue() : the value kept within [0, max]
	***************************************************************************/
	double clampValue(double value, double max) { return Math.max(0.0, Math.min(value, max)); }
}
