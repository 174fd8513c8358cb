package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Base of the strip workers of LightFrameCalibrator: runs step(i) for i in [first, last) with
 * progress 1..100 and a cancel check per step, then finish(). The grid arguments are those of
 * CosmeticCorrectionWorker: cell(x, y) is the index of the statistics cell of a pixel in values
 * (rows 2 and 3: cell median and standard deviation); workers that use no grid pass a 1 x 1 one.
 */
abstract class CosmeticStripWorker extends SwingWorker<Void, Object> {

	final LightFrameCalibrator owner;
	final int first;
	final int last;
	private final int binWidth;
	private final int binHeight;
	private final int offsetX;
	private final int offsetY;
	private final int gridColumns;
	private final int gridRows;
	final double[][] values;
	private final String label;

	CosmeticStripWorker(LightFrameCalibrator owner, int first, int last, int binWidth, int binHeight, int offsetX, int offsetY,
			int gridColumns, int gridRows, double[][] values, String label) {
		this.owner = owner;
		this.first = first;
		this.last = last;
		this.binWidth = binWidth;
		this.binHeight = binHeight;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.gridColumns = gridColumns;
		this.gridRows = gridRows;
		this.values = values;
		this.label = label;
	}

	abstract void step(int i);

	void finish() {
	}

	/** Statistics cell of pixel (x, y); pixels past the last cell share it. */
	final int cell(int x, int y) {
		int gx = Math.max(0, Math.min(gridColumns - 1, (x - offsetX) / binWidth));
		int gy = Math.max(0, Math.min(gridRows - 1, (y - offsetY) / binHeight));
		return gy * gridColumns + gx;
	}

	/** Median of the 8 neighbours of a[idx] that lie d pixels away; width = samples per row. */
	static double neighbourMedian(double[] a, int idx, int d, int width) {
		int r = d * width;
		double[] n = { a[idx - d], a[idx + d], a[idx - r], a[idx + r], a[idx - r - d], a[idx - r + d], a[idx + r - d], a[idx + r + d] };
		java.util.Arrays.sort(n);
		return (n[3] + n[4]) / 2;
	}

	@Override
	protected Void doInBackground() {
		setProgress(1);
		for (int i = first; i < last; i++) {
			if (isCancelled()) return null;
			step(i);
			setProgress((int) (1 + 98 * ((double) (i - first) / (last - first))));
		}
		if (isCancelled()) return null;
		finish();
		setProgress(100);
		return null;
	}

	@Override
	protected void done() {
		try {
			get();
		} catch (InterruptedException | CancellationException ignore) {
		} catch (ExecutionException e) {
			ErrorReporter.report(e, label);
		}
	}
}
