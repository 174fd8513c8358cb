package unnamed;

/**
 * Lays the statistics grid for local levels (LocationScaleEstimator.setGeometry): n × n cells
 * inside a border, fewer along an axis where a cell would be narrower than 32 pixels; the last
 * column and row take the leftover pixels.
 */
final class GridBuilder {

	/** Scratch samples of the per-region statistics workers: [worker slot][channel][region pixels]. */
	static float[][][] buffers;

	private GridBuilder() {
	}

	/**
	 * Returns {int[cell] {x0, x1, y0, y1} (inclusive, cells in rows), Integer columns, Integer rows,
	 * Integer cell width, Integer cell height, Integer x offset, Integer y offset}; save is not used.
	 */
	static Object[] buildGrid(int width, int height, int n, int border, boolean save) {
		int usedWidth = width - 2 * border;
		int usedHeight = height - 2 * border;
		int columns = Math.max(1, Math.min(n, usedWidth / 32));
		int rows = Math.max(1, Math.min(n, usedHeight / 32));
		int binWidth = usedWidth / columns;
		int binHeight = usedHeight / rows;
		int[][] cells = new int[columns * rows][];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				int x0 = border + c * binWidth;
				int y0 = border + r * binHeight;
				int x1 = (c == columns - 1) ? width - border - 1 : x0 + binWidth - 1;
				int y1 = (r == rows - 1) ? height - border - 1 : y0 + binHeight - 1;
				cells[r * columns + c] = new int[] { x0, x1, y0, y1 };
			}
		}
		return new Object[] { cells, columns, rows, binWidth, binHeight, border, border };
	}
}
