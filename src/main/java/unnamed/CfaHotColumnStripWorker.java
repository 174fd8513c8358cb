package unnamed;

/**
 * HotColumnStripWorker on the CFA mosaic (owner.debayeredSamples) with same-colour neighbour
 * columns at ±2 and ±4, x in [4, evenWidth).
 */
class CfaHotColumnStripWorker extends HotColumnStripWorker {

	CfaHotColumnStripWorker(LightFrameCalibrator owner, int top, int bottom, int strip, int evenWidth, int binWidth, int binHeight,
			int offsetX, int offsetY, int gridColumns, int gridRows, double[][] values) {
		super(owner, top, bottom, strip, 2, 4, evenWidth, false, binWidth, binHeight, offsetX, offsetY, gridColumns, gridRows, values,
				"CfaHotColumnStripWorker");
	}
}
