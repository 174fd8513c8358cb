package unnamed;

/**
 * Calibrates rows [startRow, endRow) of the owner's light with its master bias and master dark; with
 * scaleDark the dark current is scaled by the pedestal curve {A, B, light exposure, dark exposure}.
 */
class BiasDarkStripWorker extends CalibrationStripWorker {

	BiasDarkStripWorker(LightFrameCalibrator owner, int startRow, int endRow, boolean scaleDark, double[] pedestal) {
		super(owner, startRow, endRow, true, true, false, scaleDark, pedestal);
	}
}
