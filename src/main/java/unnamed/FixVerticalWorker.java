/*
 * Feathers the columns of owner.bandBuffer in its range by copying each column out into a scratch
 * array, running feather on it and writing it back.
 */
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
		byte[][] buffer = owner.bandBuffer;
		// One scratch array serves every column, because a column of a byte[][] is not one array;
		// it needs imageHeight rows in bandBuffer.
		byte[] column = new byte[owner.imageHeight];
		for (int x = startColumn; x < endColumn; x++) {
			if (isCancelled()) return null;
			for (int y = 0; y < column.length; y++) column[y] = buffer[y][x];
			MultiBandBlender.feather(column, owner.overlapWidth);
			// Without this copy back the feathered column would stay in the scratch array.
			for (int y = 0; y < column.length; y++) buffer[y][x] = column[y];
		}
		return null;
	}
}
