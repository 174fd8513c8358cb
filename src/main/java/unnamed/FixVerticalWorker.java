package unnamed;

import javax.swing.SwingWorker;

/** Feathers columns [startColumn, endColumn) of owner.bandBuffer as FixHorizontalWorker does rows. */
class FixVerticalWorker extends SwingWorker {

	private int startColumn, endColumn;
	final MultiBandBlender owner;

	public FixVerticalWorker(MultiBandBlender x, int startColumn, int endColumn) {
		owner = x;
		this.startColumn = startColumn;
		this.endColumn = endColumn;
	}

	@Override
	protected Object doInBackground() {
		int h = owner.imageHeight;
		byte[][] buffer = owner.bandBuffer;
		for (int x = startColumn; x < endColumn; x++) {
			if (isCancelled()) return null;
			int[] top = new int[h];
			for (int y = 0; y < h; y++) top[y] = buffer[y][x] == 0 ? 0 : (y == 0 ? 1 : top[y - 1] + 1);
			int bottom = 0;
			for (int y = h - 1; y >= 0; y--) {
				bottom = buffer[y][x] == 0 ? 0 : bottom + 1;
				if (buffer[y][x] != 0) buffer[y][x] = MultiBandBlender.feather(buffer[y][x], Math.min(top[y], bottom), owner.overlapWidth);
			}
		}
		return null;
	}
}
