package unnamed;

import javax.swing.SwingWorker;

/**
 * Subtracts the black level, clipping at 0, from the four cells of every 2x2 Bayer block in one
 * slice of rows of interleaved unsigned 16-bit data (the short twin of FloatBayerWorker's walk).
 */
class SubtractBlackWorker extends SwingWorker<Void, Void>
{
	private int startRow;
	private int endRow;
	private String bayerPattern;
	private int cellSize;
	private int rowStride;
	private short[ ] data;
	private int black;
	final ImageNormalizer owner;

	public SubtractBlackWorker(ImageNormalizer owner, int start, int end, int height, String bayerPattern, int cellSize, int rowStride, short[ ]data, int black)
	{	super();
		this.owner = owner;
		this.bayerPattern = bayerPattern;
		this.cellSize = cellSize;
		this.rowStride = rowStride;
		this.data = data;
		this.black = black;
		startRow = start;
		endRow = end;
		// the last slice may extend past the image
		if (endRow > height) endRow = height;
	}

	protected Void subtractBlack()
	{	// red, first green, second green and blue cell of a 2x2 block, per Bayer pattern (as in FloatBayerWorker)
		int[ ] cells = new int[4];
		if (bayerPattern.equals("RGGB")) cells = new int[ ] { 0, cellSize + 1, rowStride + 1, rowStride + cellSize + 2 };
		else if (bayerPattern.equals("GBRG")) cells = new int[ ] { rowStride, rowStride + cellSize + 1, 1, cellSize + 2 };
		else if (bayerPattern.equals("BGGR")) cells = new int[ ] { rowStride + cellSize, rowStride + 1, cellSize + 1, 2 };
		else if (bayerPattern.equals("GRBG")) cells = new int[ ] { cellSize, 1, rowStride + cellSize + 1, rowStride + 2 };
		// odd widths skip the last pixel column
		int end = rowStride;
		int width = rowStride / cellSize;
		if (width % 2 != 0) end = (width - 1) * cellSize;
		for (int y = startRow; y < endRow; y += 2)
		{	int rowBase = rowStride * y;
			for (int x = 0; x < end; x += 2*cellSize)
			{	for (int c = 0; c < 4; c++)
				{	int p = x + rowBase + cells[c];
					data[p] = ImageNormalizer.clampSubtractShort(data[p], black);
				}
			}
		}
		return null;
	}

	@Override
	protected Void doInBackground()
	{	return subtractBlack();
	}
}
