package unnamed;

/**
 * CosmeticCorrectionWorker on the mono path of LightFrameCalibrator, where there is no CFA mosaic
 * (owner.debayeredSamples is null): replaces the pixels of the column map in owner.channelSamples.
 */
class ColumnMapApplyWorker extends CosmeticCorrectionWorker {

	ColumnMapApplyWorker(LightFrameCalibrator owner, int startRow, int endRow, int binWidth, int binHeight, int offsetX, int offsetY,
			int gridColumns, int gridRows, double[][] values) {
		super(owner, startRow, endRow, binWidth, binHeight, offsetX, offsetY, gridColumns, gridRows, values);
	}
}
