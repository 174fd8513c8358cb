/*
 * Runs MultiBandBlender.feather over each row of owner.bandBuffer in its range, checking for
 * cancellation before each row, so a cancelled worker leaves the later rows as they were.
 */
package unnamed;

import javax.swing.SwingWorker;

/** Feathers rows [startRow, endRow) of owner.bandBuffer (MultiBandBlender.feather). */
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
		for (int y = startRow; y < endRow; y++) {
			if (isCancelled()) return null;
			// The row array itself is passed, so feather's result lands in bandBuffer with no copy
			// back.
			MultiBandBlender.feather(owner.bandBuffer[y], owner.overlapWidth);
		}
		return null;
	}
}
