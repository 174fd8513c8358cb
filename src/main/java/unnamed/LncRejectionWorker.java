package unnamed;

import javax.swing.SwingWorker;

/**
 * Measures what the local normalization rejection needs: each frame's background level per band
 * (owner.frameLevels[frame][band], median of the frame), the reference level per band
 * (owner.offsets, frame 0) and the local levels on a grid of cells. The result,
 * {float[frame][band][cell] local levels, int[]{columns, rows, cell width, cell height}}, goes to
 * OutlierRejection.start.
 */
class LncRejectionWorker extends SwingWorker<Object[], Void> {

	private final IntegrationWorker2 owner;

	LncRejectionWorker(IntegrationWorker2 owner, Object[] frame) {
		this.owner = owner;
	}

	@Override
	protected Object[] doInBackground() {
		int w = IntegrationWorker2.imageWidth;
		int h = IntegrationWorker2.height;
		int bands = IntegrationWorker2.depth;
		int frames = this.owner.frameCount;
		int n = Math.max(1, Math.min(8, Math.min(w, h) / 32));
		float[][][] local = new float[frames][bands][];
		if (this.owner.frameLevels == null) this.owner.frameLevels = new double[frames][bands];
		this.owner.offsets = new double[bands];
		float[] plane = new float[IntegrationWorker2.pixelsPerFrame];
		for (int f = 0; f < frames; f++) {
			for (int b = 0; b < bands; b++) {
				if (isCancelled()) return null;
				IntegrationWorker2.integrationMap.readSlice(b * IntegrationWorker2.pixelsPerFrame, IntegrationWorker2.pixelsPerFrame, f, plane);
				this.owner.frameLevels[f][b] = LocationScaleEstimator.levels(plane, w, h, 1)[0][0];
				double[] cells = LocationScaleEstimator.levels(plane, w, h, n)[0];
				local[f][b] = new float[cells.length];
				for (int c = 0; c < cells.length; c++) {
					// a cell without data falls back to the frame's level
					local[f][b][c] = (float) (Double.isNaN(cells[c]) ? this.owner.frameLevels[f][b] : cells[c]);
				}
			}
		}
		for (int b = 0; b < bands; b++) {
			this.owner.offsets[b] = this.owner.frameLevels[0][b];
		}
		return new Object[] { local, new int[] { n, n, (w + n - 1) / n, (h + n - 1) / n } };
	}
}
