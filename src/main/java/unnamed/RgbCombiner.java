package unnamed;

import java.awt.image.BufferedImage;

/*******************************************************************************
* RgbCombiner : settings, channels and result of the two- and three-channel
* combine workers (CombineTwoChannelBufferedImageWorker, CombineThreeChannel
* BufferedImageWorker and CombineThreeChannelFloatBufferWorker). The red, green
* and blue names are the first, second and third channel; ChannelCombineTask
* fills them.
*******************************************************************************/
class RgbCombiner {

	Object[] blueChannel, greenChannel, redChannel;
	float[] blueData, greenData, redData, resultData;
	BufferedImage resultImage;
	int width;
	boolean luminanceEnabled;
	float blueAverage, blueBackground, blueGain, blueLuminanceWeight, blueMedian, blueMedianFactor, blueToBlue,
		blueToGreen, blueToRed, greenAverage, greenBackground, greenGain, greenLuminanceWeight, greenMedian,
		greenMedianFactor, greenToBlue, greenToGreen, greenToRed, luminanceScale, maxValue, outputOffset,
		redAverage, redBackground, redGain, redLuminanceWeight, redMedian, redMedianFactor, redToBlue, redToGreen,
		redToRed, targetAverage, targetMedian;

	/***************************************************************************
	* clamp() : the value kept within [0, max]; the float forms
	* serve the float-buffer workers
	***************************************************************************/
	double clamp(double value, double max) { return Math.max(0.0, Math.min(value, max)); }
	float clampFloat(float value, double max) { return (float) Math.max(0.0, Math.min(value, max)); }
}
