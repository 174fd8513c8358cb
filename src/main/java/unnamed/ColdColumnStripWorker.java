/*
 * Fixes the HotColumnStripWorker pass for cold columns, forwarding the strip and grid arguments
 * unchanged.
 */
package unnamed;

/** HotColumnStripWorker for cold columns: writes owner.coldColumnSamples, larger = colder. */
class ColdColumnStripWorker extends HotColumnStripWorker {

	ColdColumnStripWorker(LightFrameCalibrator owner, int top, int bottom, int strip, int binWidth, int binHeight, int offsetX,
			int offsetY, int gridColumns, int gridRows, double[][] values) {
		// owner.frameWidth is read here, so the frame size must be set before construction.
		super(owner, top, bottom, strip, 1, 2, owner.frameWidth - 2, true, binWidth, binHeight, offsetX, offsetY, gridColumns,
				gridRows, values, "ColdColumnStripWorker");
	}
}
