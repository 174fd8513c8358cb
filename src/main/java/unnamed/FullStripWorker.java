package unnamed;

/**
 * Calibrates rows [startRow, endRow) of the owner's light with its master bias, dark and flat; with
 * scaleDark the dark current is scaled by the pedestal curve {A, B, light exposure, dark exposure}.
 */
class FullStripWorker extends CalibrationStripWorker {

	FullStripWorker(LightFrameCalibrator owner, int startRow, int endRow, boolean scaleDark, double[] pedestal) {
		super(owner, startRow, endRow, true, true, true, scaleDark, pedestal);
	}
}
