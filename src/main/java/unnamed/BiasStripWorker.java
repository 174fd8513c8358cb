package unnamed;

/** Calibrates rows [startRow, endRow) of the owner's light with its master bias. */
class BiasStripWorker extends CalibrationStripWorker {

	BiasStripWorker(LightFrameCalibrator owner, int startRow, int endRow) {
		super(owner, startRow, endRow, true, false, false, false, null);
	}
}
