package unnamed;

/**
 * Marks the hot pixels of the mono light (owner.channelSamples) in rows [startRow, endRow), x in
 * [2, width - 2): a pixel is hot when it stands above its cell median by more than
 * LightFrameCalibrator.sharedKappa cell standard deviations, and by more than twice as much as
 * the median of its 8 neighbours does (a star's core has bright neighbours). A hot pixel gets
 * mark 255 in owner.pixelSamples and is counted.
 */
class HotPixelStripWorker extends CosmeticStripWorker {

	/** Distance of the neighbours: 1, or 2 for the same colour of a CFA mosaic. */
	private final int distance;
	private final int xFrom;
	private final int xTo;

	HotPixelStripWorker(LightFrameCalibrator owner, int startRow, int endRow, int binWidth, int binHeight, int offsetX, int offsetY,
			int gridColumns, int gridRows, double[][] values) {
		this(owner, startRow, endRow, 1, 2, owner.frameWidth - 2, binWidth, binHeight, offsetX, offsetY, gridColumns, gridRows, values,
				"HotPixelStripWorker");
	}

	HotPixelStripWorker(LightFrameCalibrator owner, int startRow, int endRow, int distance, int xFrom, int xTo, int binWidth,
			int binHeight, int offsetX, int offsetY, int gridColumns, int gridRows, double[][] values, String label) {
		super(owner, startRow, endRow, binWidth, binHeight, offsetX, offsetY, gridColumns, gridRows, values, label);
		this.distance = distance;
		this.xFrom = xFrom;
		this.xTo = xTo;
	}

	@Override
	void step(int y) {
		double[] samples = (distance == 1) ? owner.channelSamples : owner.debayeredSamples;
		int width = owner.frameWidth;
		float kappa = LightFrameCalibrator.sharedKappa;
		for (int x = xFrom; x < xTo; x++) {
			int idx = y * width + x;
			int c = cell(x, y);
			double excess = samples[idx] - values[2][c];
			if (excess > kappa * values[3][c] && excess > 2 * (neighbourMedian(samples, idx, distance, width) - values[2][c])) {
				owner.pixelSamples[idx] = 255;
				owner.incrementCorrectionCount();
			}
		}
	}
}
