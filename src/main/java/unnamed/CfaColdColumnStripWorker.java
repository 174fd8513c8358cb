/*
 * Configures the shared column-scan worker for cold columns on the CFA mosaic, differing from
 * CfaHotColumnStripWorker only in the boolean it passes to the base.
 */
package unnamed;

/** CfaHotColumnStripWorker for cold columns: writes owner.coldColumnSamples, larger = colder. */
class CfaColdColumnStripWorker extends HotColumnStripWorker {

	CfaColdColumnStripWorker(LightFrameCalibrator owner, int top, int bottom, int strip, int evenWidth, int binWidth, int binHeight,
			int offsetX, int offsetY, int gridColumns, int gridRows, double[][] values) {
		// Offsets 2 and 4 reach same-colour columns of the 2x2 pattern; the true flag, where
		// CfaHotColumnStripWorker passes false, selects the cold scan.
		super(owner, top, bottom, strip, 2, 4, evenWidth, true, binWidth, binHeight, offsetX, offsetY, gridColumns, gridRows, values,
				"CfaColdColumnStripWorker");
	}
}
