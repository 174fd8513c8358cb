package unnamed;

/**
 * Measures the hot columns of the mono light (owner.channelSamples) in rows [top, bottom), strip t
 * of 8: for each column x in [2, width - 2), the median of the column over the strip less the mean
 * of the medians of the columns at ±1 and ±2, in standard deviations of the column's statistics
 * cell. Writes owner.hotColumnSamples [0][t·width + x] = that value, [1] = x, [2] = t.
 */
class HotColumnStripWorker extends CosmeticStripWorker {

	private final int top;
	private final int bottom;
	private final int strip;
	/** Distance of the neighbour columns: 1, or 2 for the same colour of a CFA mosaic. */
	private final int distance;
	private final int xFrom;
	private final int xTo;
	/** Cold columns: the value is the neighbours' level less the column's. */
	private final boolean cold;
	private final float[] medians;

	HotColumnStripWorker(LightFrameCalibrator owner, int top, int bottom, int strip, int binWidth, int binHeight, int offsetX,
			int offsetY, int gridColumns, int gridRows, double[][] values) {
		this(owner, top, bottom, strip, 1, 2, owner.frameWidth - 2, false, binWidth, binHeight, offsetX, offsetY, gridColumns,
				gridRows, values, "HotColumnStripWorker");
	}

	HotColumnStripWorker(LightFrameCalibrator owner, int top, int bottom, int strip, int distance, int xFrom, int xTo, boolean cold,
			int binWidth, int binHeight, int offsetX, int offsetY, int gridColumns, int gridRows, double[][] values, String label) {
		super(owner, 0, owner.frameWidth, binWidth, binHeight, offsetX, offsetY, gridColumns, gridRows, values, label);
		this.top = top;
		this.bottom = bottom;
		this.strip = strip;
		this.distance = distance;
		this.xFrom = xFrom;
		this.xTo = xTo;
		this.cold = cold;
		this.medians = new float[owner.frameWidth];
	}

	/** Median of column x over the strip; on a CFA mosaic the mean of the medians of its two colours (row parities). */
	@Override
	void step(int x) {
		double[] samples = (distance == 1) ? owner.channelSamples : owner.debayeredSamples;
		float sum = 0;
		for (int parity = 0; parity < distance; parity++) {
			float[] column = new float[Math.max(0, (bottom - top - parity + distance - 1) / distance)];
			for (int i = 0; i < column.length; i++) column[i] = (float) samples[(top + parity + i * distance) * owner.frameWidth + x];
			sum += StatsUtil.median(column, false);
		}
		medians[x] = sum / distance;
	}

	@Override
	void finish() {
		float[][] out = cold ? owner.coldColumnSamples : owner.hotColumnSamples;
		int d = distance;
		int y = (top + bottom) / 2;
		for (int x = xFrom; x < xTo; x++) {
			double value = medians[x] - (medians[x - d] + medians[x + d] + medians[x - 2 * d] + medians[x + 2 * d]) / 4;
			double scale = values[3][cell(x, y)];
			if (scale > 0) value /= scale;
			int i = strip * owner.lightWidth + x;
			out[0][i] = (float) (cold ? -value : value);
			out[1][i] = x;
			out[2][i] = strip;
		}
	}
}
