/*
 * Copies band 0 of raster.image as ints for rows startRow up to endRow into raster.intData on a
 * background thread. The pixel's row and column parity picks its pixelOffsets slot.
 */
package unnamed;

import javax.swing.SwingWorker;

class IntegerThreeBandWorker extends SwingWorker<Void, Void>
{
	int startRow;
	int endRow;
	final MonochromeCfaConverter raster;
	
	IntegerThreeBandWorker(MonochromeCfaConverter raster, int startRow, int endRow)
	{
		super();
		this.raster = raster;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void fillRows()
	{	if (isCancelled()) return null;
		setProgress(1);

		int cols = raster.width;
		// Odd widths drop the last column.
		if (raster.width % 2 != 0) cols = raster.width - 1;
		for (int row = startRow; row < endRow; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				// idx = (row % 2) * 2 + col % 2, so row 3, column 4 gives slot 2.
				int idx = (row % 2) * 2 + (col % 2);
				raster.intData[row * raster.rowStride + col * raster.columnStep + raster.pixelOffsets[idx]] = raster.image.getSample(col, row, 0);
			}
			// Cancellation is checked once per row, so a cancel takes effect at the next row
			// boundary.
			if (isCancelled()) return null;
			setProgress(1 + (int)(98.0 * ((double)row - startRow) / ((double)endRow - startRow)));
		}
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	}

	@Override
	public void done()
	{	try 
		{
			@SuppressWarnings("unused")
			Void unused = get();
		}
		catch (InterruptedException ignore) {}
		catch (java.util.concurrent.ExecutionException e)
		{
			ErrorReporter.report(e,"IntegerThreeBandedRasterWorker");
		}
		catch (java.util.concurrent.CancellationException ignore) {}
	}

	@Override
	protected Void doInBackground()
	{	return fillRows();
	}

}
