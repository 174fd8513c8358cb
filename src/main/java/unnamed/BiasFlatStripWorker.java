package unnamed;

/** Calibrates rows [startRow, endRow) of the owner's light with its master bias and master flat. */
class BiasFlatStripWorker extends CalibrationStripWorker {

	BiasFlatStripWorker(LightFrameCalibrator owner, int startRow, int endRow) {
		super(owner, startRow, endRow, true, false, true, false, null);
	}
}
