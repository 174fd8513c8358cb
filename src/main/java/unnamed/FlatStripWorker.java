package unnamed;

/** Calibrates rows [startRow, endRow) of the owner's light with its master flat. */
class FlatStripWorker extends CalibrationStripWorker {

	FlatStripWorker(LightFrameCalibrator owner, int startRow, int endRow) {
		super(owner, startRow, endRow, false, false, true, false, null);
	}
}
