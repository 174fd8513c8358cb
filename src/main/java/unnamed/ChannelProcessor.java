/*
 * Holds, as plain fields, the inputs and outputs that ChannelCombineTask's name lists assign by
 * reflection, plus clamp helpers. Each run makes a new holder and fills only the names in its
 * worker's list, so all other fields keep their defaults. Fields are found by name, so renaming
 * one makes getDeclaredField throw NoSuchFieldException and fails the combine.
 */
package unnamed;

import java.awt.image.BufferedImage;

/*******************************************************************************
* ChannelProcessor : settings, channels and result of the combine workers for
* one (CombineThreeChannelBufferedImageWorker2), two (ChannelCombineWorker),
* four, seven (float), eight and nine channels, each under the names its worker
* reads; ChannelCombineTask fills those of the worker it starts.
*******************************************************************************/
class ChannelProcessor {

	/**
	 * Frame records for the image workers; with one channel, sourceImages takes that channel's
	 * record under the nine-name list.
	 */
	Object[] channel1Data, channel2Data, channel3Data, channel4Data, channel5Data, channel6Data, channel7Data,
		channel8Data, channel1Image, channel2Image, channel3Image, channel4Image, sourceImages;
	/**
	 * Sample buffers per channel. A comma list names the channels in turn, so xCoords takes the
	 * first of two channels and yCoords the second. coloredSamples, outputBuffer and finalVector
	 * receive the width × height × 3 result.
	 */
	float[] channel1Buffer, channel2Buffer, channel3Buffer, channel4Buffer, channel5Buffer, channel6Buffer,
		channel7Buffer, channel8Buffer, coloredSamples, data1, data2, data3, data4, data5, data6, data7, data8,
		data9, finalVector, inputBuffer0, inputBuffer1, inputBuffer2, inputBuffer3, inputBuffer4, inputBuffer5,
		inputBuffer6, outputBuffer, xCoords, yCoords;
	BufferedImage outputImage;
	int[] dimensions, imageDimensions;
	/**
	 * Because the type is int, set() stores only element 0 of {width, height}: a 640 × 480 combine
	 * leaves 640 here.
	 */
	int width;
	/**
	 * One luminance on/off flag per worker, for example Correction for seven float channels and
	 * hasExtra for one or nine channels.
	 */
	boolean Correction, colorTransform, hasExtra, luminanceEnabled, saturationEnabled, useColorMatrix;
	/**
	 * # becomes the channel id. Four channels map red, green and blue to weight#0, weight#1 and
	 * weight#2, so channel 2's red weight is weight20. For nine channels, gain#, factor# and
	 * weight# hold background factor, gain and median. Seven float channels use ids 0 to 6 and
	 * comma lists, so EdgeBoost to Lch hold the seven means and ChebC00 to Color00 the red
	 * weights. Shared names such as lightnessScale (luminance scale) and valueRange (white level)
	 * take the same role in each list.
	 */
	float Attenuation, Bias, BoostFade, BoostThreshold, ChebC00, ChebC01, ChebC02, ChebD00, ChebD01, ChebD02,
		Color00, Color01, Color02, Curve00, Curve01, Curve02, Desaturation00, Desaturation01, Desaturation02,
		EdgeBoost, Exposure, Lch, MagentaSuppression00, MagentaSuppression01, MagentaSuppression02, NREFade,
		NREThreshold, WeightA, WeightB, WeightC, WeightD, WeightE, WeightF, WeightG, a00, a01, a02, bFactorX,
		bFactorY, background0, background1, background2, background3, background4, background5, background6,
		backgroundLevel, baseLevel, bitDepth, black1, black2, black3, black4, black5, black6, black7, black8,
		black9, centerX, centerY, channel1Base, channel2Base, channel3Base, channel4Base, channel5Base,
		channel6Base, channel7Base, channel8Base, channel1BaseFactor, channel2BaseFactor, channel3BaseFactor,
		channel4BaseFactor, channel5BaseFactor, channel6BaseFactor, channel7BaseFactor, channel8BaseFactor,
		channel1Blue, channel2Blue, channel3Blue, channel4Blue, channel5Blue, channel6Blue, channel7Blue,
		channel8Blue, channel1BlueWeight, channel2BlueWeight, channel3BlueWeight, channel4BlueWeight,
		channel5BlueWeight, channel6BlueWeight, channel7BlueWeight, channel8BlueWeight, channel1Gain, channel2Gain,
		channel3Gain, channel4Gain, channel5Gain, channel6Gain, channel7Gain, channel8Gain, channel1Green,
		channel2Green, channel3Green, channel4Green, channel5Green, channel6Green, channel7Green, channel8Green,
		channel1GreenWeight, channel2GreenWeight, channel3GreenWeight, channel4GreenWeight, channel5GreenWeight,
		channel6GreenWeight, channel7GreenWeight, channel8GreenWeight, channel1Level, channel2Level, channel3Level,
		channel4Level, channel5Level, channel6Level, channel7Level, channel8Level, channel1LuminanceWeight,
		channel2LuminanceWeight, channel3LuminanceWeight, channel4LuminanceWeight, channel5LuminanceWeight,
		channel6LuminanceWeight, channel7LuminanceWeight, channel8LuminanceWeight, channel1Norm, channel2Norm,
		channel3Norm, channel4Norm, channel5Norm, channel6Norm, channel7Norm, channel8Norm, channel1Offset,
		channel2Offset, channel3Offset, channel4Offset, channel5Offset, channel6Offset, channel7Offset,
		channel8Offset, channel1Red, channel2Red, channel3Red, channel4Red, channel5Red, channel6Red, channel7Red,
		channel8Red, channel1RedWeight, channel2RedWeight, channel3RedWeight, channel4RedWeight, channel5RedWeight,
		channel6RedWeight, channel7RedWeight, channel8RedWeight, channel1Saturation, channel2Saturation,
		channel3Saturation, channel4Saturation, channel5Saturation, channel6Saturation, channel7Saturation,
		channel8Saturation, channel1Scale, channel2Scale, channel3Scale, channel4Scale, channel5Scale,
		channel6Scale, channel7Scale, channel8Scale, channel1SkyFactor, channel2SkyFactor, channel3SkyFactor,
		channel4SkyFactor, channel5SkyFactor, channel6SkyFactor, channel7SkyFactor, channel8SkyFactor,
		channel1Weight, channel2Weight, channel3Weight, channel4Weight, channel5Weight, channel6Weight,
		channel7Weight, channel8Weight, clipLimit, coefA1, coefA2, coefA3, coefA4, coefA5, coefA6, coefA7, coefA8,
		coefA9, coefB1, coefB2, coefB3, coefB4, coefB5, coefB6, coefB7, coefB8, coefB9, coefC1, coefC2, coefC3,
		coefC4, coefC5, coefC6, coefC7, coefC8, coefC9, dataRange, extra1, extra2, extra3, extra4, extra5, extra6,
		extra7, extra8, extra9, extraGain, factor1, factor2, factor3, factor4, factor5, factor6, factor7, factor8,
		factor9, gFactorX, gFactorY, gain0, gain1, gain2, gain3, gain4, gain5, gain6, gain7, gain8, gain9,
		halfHeight, halfWidth, heightScale, lightnessFactor, lightnessScale, lumWeight1, lumWeight2, lumWeight3,
		lumWeight4, luminanceFactor, margin, norm1, norm2, norm3, norm4, norm5, norm6, norm7, norm8, norm9,
		normReference, offset1, offset2, offset3, offset4, outputOffset, pedestal0, pedestal1, pedestal2,
		pedestal3, pedestal4, pedestal5, pedestal6, rFactorX, rFactorY, referenceWeight, sampleMax, saturation,
		scale, scale0, scale1, scale2, scale3, scale4, scale5, scale6, scaleFactor, scaleX, scaleY, size1, size2,
		size3, size4, sourceHeight, sourceWidth, valueRange, weight1, weight10, weight11, weight12, weight2,
		weight20, weight21, weight22, weight3, weight30, weight31, weight32, weight4, weight40, weight41, weight42,
		weight5, weight6, weight7, weight8, weight9, weightX, weightY, widthScale, zoom;

	/***************************************************************************
	* adjustLuminance() : the value kept within [0, max]; the float forms
	* serve the float-buffer workers
	***************************************************************************/
	double adjustLuminance(double value, double max) { return Math.max(0.0, Math.min(value, max)); }
	/**
	 * Each helper clamps to [0, max] the same way: -0.5 gives 0, and 300 with max 255 gives 255. A
	 * negative max gives 0, and NaN passes through. The float forms clamp in double, then narrow.
	 */
	float adjustLuminanceOrRGB(float value, double max) { return (float) Math.max(0.0, Math.min(value, max)); }
	double clamp(double value, double max) { return Math.max(0.0, Math.min(value, max)); }
	double clampSample(double value, double max) { return Math.max(0.0, Math.min(value, max)); }
	float clampSampleFloat(float value, double max) { return (float) Math.max(0.0, Math.min(value, max)); }
	double clampValue(double value, double max) { return Math.max(0.0, Math.min(value, max)); }
	float clampFloatValue(float value, double max) { return (float) Math.max(0.0, Math.min(value, max)); }
	float toOutputSample(float value, double max) { return (float) Math.max(0.0, Math.min(value, max)); }
}
