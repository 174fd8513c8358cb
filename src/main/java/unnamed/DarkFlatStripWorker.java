package unnamed;

/** Calibrates rows [startRow, endRow) of the owner's light with its master dark and master flat. */
class DarkFlatStripWorker extends CalibrationStripWorker {

	DarkFlatStripWorker(LightFrameCalibrator owner, int startRow, int endRow) {
		super(owner, startRow, endRow, false, true, true, false, null);
	}
}
