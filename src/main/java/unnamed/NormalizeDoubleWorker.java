package unnamed;

import javax.swing.SwingWorker;

/**
 * Stretches one slice of rows of interleaved unsigned 16-bit data, scaling each cell of a 2x2
 * Bayer block with its own factor (the short twin of FloatBayerWorker).
 */
class NormalizeDoubleWorker extends SwingWorker<Void, Void>
{
	private int startRow;
	private int endRow;
	private String bayerPattern;
	private short[ ] data;
	private int cellSize;
	private int rowStride;
	private double[ ] factors;
	private double minValue;
	private double offset;
	final ImageNormalizer owner;

	public NormalizeDoubleWorker(ImageNormalizer owner, int start, int end, String bayerPattern, short[ ]data, int cellSize, int rowStride, int height, double factorA, double factorB, double factorC, double factorD, double minValue, double offset)
	{	super();
		this.owner = owner;
		this.bayerPattern = bayerPattern;
		this.data = data;
		this.cellSize = cellSize;
		this.rowStride = rowStride;
		this.factors = new double[ ] { factorA, factorB, factorC, factorD };
		this.minValue = minValue;
		this.offset = offset;
		startRow = start;
		endRow = end;
		// the last slice may extend past the image
		if (endRow > height) endRow = height;
	}

	protected Void applyBayerStretch()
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
					data[p] = applyToCell(data[p], c);
				}
			}
		}
		return null;
	}

	// the change made to one sample of Bayer cell c
	protected short applyToCell(short value, int c)
	{	return ImageNormalizer.stretchShortPixel(value, factors[c], minValue, offset);
	}

	@Override
	protected Void doInBackground()
	{	return applyBayerStretch();
	}
}
