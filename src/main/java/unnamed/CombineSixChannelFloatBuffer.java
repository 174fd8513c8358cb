/*
 * Carries everything one six-channel combine needs as package-private fields with no constructor,
 * so each field starts at null, false or 0 until the filling task sets it.
 */
package unnamed;

/*******************************************************************************
* CombineSixChannelFloatBuffer : settings, channel buffers and interleaved
* result of CombineSixChannelFloatBufferWorker; ChannelCombineTask fills them.
*******************************************************************************/
class CombineSixChannelFloatBuffer {

	float[] channel1, channel2, channel3, channel4, channel5, channel6, output;
	boolean lumaEnabled;
	float bias, black1, black2, black3, black4, black5, black6, colorSpace, exposure, lumaScale, lumaWeight1,
		lumaWeight2, lumaWeight3, lumaWeight4, lumaWeight5, lumaWeight6, normalize1, normalize2, normalize3,
		normalize4, normalize5, normalize6, outputOffset, range1, range2, range3, range4, range5, range6, r1c1,
		r1c2, r1c3, r1c4, r1c5, r1c6, r2c1, r2c2, r2c3, r2c4, r2c5, r2c6, r3c1, r3c2, r3c3, r3c4, r3c5, r3c6,
		scale1, scale2, scale3, scale4, scale5, scale6, weight1, weight2, weight3, weight4, weight5, weight6;

	/***************************************************************************
	* clampValue() : the value kept within [0, max]; the float forms
	* serve the float-buffer workers
	***************************************************************************/
	double clampValue(double value, double max) { return Math.max(0.0, Math.min(value, max)); }
	/**
	 * Clamps in double, then narrows to float; despite the name, the upper limit is whatever max
	 * the caller passes, e.g. 300f with max 255 gives 255f and -2f gives 0f.
	 */
	float clamp255(float value, double max) { return (float) Math.max(0.0, Math.min(value, max)); }
}
