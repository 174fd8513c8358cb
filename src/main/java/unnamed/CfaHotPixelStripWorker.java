package unnamed;

/**
 * HotPixelStripWorker on the CFA mosaic (owner.debayeredSamples) with same-colour neighbours two
 * pixels away, x in [4, evenWidth).
 */
class CfaHotPixelStripWorker extends HotPixelStripWorker {

	CfaHotPixelStripWorker(LightFrameCalibrator owner, int startRow, int endRow, int evenWidth, int binWidth, int binHeight,
			int offsetX, int offsetY, int gridColumns, int gridRows, double[][] values) {
		super(owner, startRow, endRow, 2, 4, evenWidth, binWidth, binHeight, offsetX, offsetY, gridColumns, gridRows, values,
				"CfaHotPixelStripWorker");
	}
}
