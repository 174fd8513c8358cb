package unnamed;

import javax.swing.SwingWorker;

/**
 * Feathers rows [startRow, endRow) of owner.bandBuffer: a pixel with data that lies d pixels
 * (1 at the edge) from the end of its run of data in the row gets the weight
 * 100 d / overlapWidth (at least 1, at most its weight).
 */
class FixHorizontalWorker extends SwingWorker {

	private int startRow, endRow;
	final MultiBandBlender owner;

	public FixHorizontalWorker(MultiBandBlender x, int startRow, int endRow) {
		owner = x;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	@Override
	protected Object doInBackground() {
		int w = owner.imageWidth;
		for (int y = startRow; y < endRow; y++) {
			if (isCancelled()) return null;
			byte[] row = owner.bandBuffer[y];
			int[] left = new int[w];
			for (int x = 0; x < w; x++) left[x] = row[x] == 0 ? 0 : (x == 0 ? 1 : left[x - 1] + 1);
			int right = 0;
			for (int x = w - 1; x >= 0; x--) {
				right = row[x] == 0 ? 0 : right + 1;
				if (row[x] != 0) row[x] = MultiBandBlender.feather(row[x], Math.min(left[x], right), owner.overlapWidth);
			}
		}
		return null;
	}
}
