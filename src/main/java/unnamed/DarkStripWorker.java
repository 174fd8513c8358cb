package unnamed;

/** Calibrates rows [startRow, endRow) of the owner's light with its master dark. */
class DarkStripWorker extends CalibrationStripWorker {

	DarkStripWorker(LightFrameCalibrator owner, int startRow, int endRow) {
		super(owner, startRow, endRow, false, true, false, false, null);
	}
}
