package unnamed;

/**
 * Subtracts the black level, clipping at 0, from the four cells of every 2x2 Bayer block in one
 * slice of rows of interleaved unsigned 16-bit data (NormalizeDoubleWorker's walk).
 */
class SubtractBlackWorker extends NormalizeDoubleWorker
{
	private int black;

	public SubtractBlackWorker(ImageNormalizer owner, int start, int end, int height, String bayerPattern, int cellSize, int rowStride, short[ ]data, int black)
	{	super(owner, start, end, bayerPattern, data, cellSize, rowStride, height, 1.0, 1.0, 1.0, 1.0, 0.0, 0.0);
		this.black = black;
	}

	@Override
	protected short applyToCell(short value, int c)
	{	return ImageNormalizer.clampSubtractShort(value, black);
	}
}
