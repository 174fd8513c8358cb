/*
 * Stretches one band of rows of a float Bayer mosaic in place: each 2x2 block has its four samples
 * passed through ImageNormalizer.stretchFloatPixel with factorA to factorD, all sharing minValue
 * and offset. normalizeFloat builds one worker per band of even rows, submits it to an executor
 * and waits on get, so any exception surfaces there rather than in this class.
 */
package unnamed;

import javax.swing.SwingWorker;

class FloatBayerWorker extends SwingWorker<Void, Void>
{
	private int startRow;
	private int endRow;
	private int height;
	private String bayerPattern;
	private int cellSize;
	private int rowStride;
	private float[ ] data;
	private double factorA;
	private double factorB;
	private double factorC;
	private double factorD;
	private double minValue;
	private double offset;
	final ImageNormalizer owner;

	public FloatBayerWorker(ImageNormalizer owner, int start, int end, String bayerPattern, float[ ]data, int cellSize, int rowStride, int height, double factorA, double factorB, double factorC, double factorD, double minValue, double offset)
	{	super();
		this.owner = owner;
		this.data = data;
		this.bayerPattern = bayerPattern;
		this.cellSize = cellSize;
		this.rowStride = rowStride;
		this.height = height;
		this.factorA = factorA;
		this.factorB = factorB;
		this.factorC = factorC;
		this.factorD = factorD;
		this.minValue = minValue;
		this.offset = offset;
		startRow = start;
		endRow = end;
		// Clamps the band to height, since the last band built by normalizeFloat can reach past
		// it.
		if (endRow > this.height) endRow = this.height;
	}

	protected Void applyBayerStretch()
	{	int pixelA = 0;
		int pixelB = 0;
		int pixelC = 0;
		int pixelD = 0;

		// offsets of the four cells of a 2x2 block, per Bayer pattern
		if (bayerPattern.equals("RGGB"))
		{	pixelA = 0;
			pixelB = cellSize + 1;
			pixelC = rowStride + 1;
			pixelD = rowStride + cellSize + 2;
		}
		else if (bayerPattern.equals("GBRG"))
		{	pixelA = rowStride;
			pixelB = rowStride + cellSize + 1;
			pixelC = 1;
			pixelD = cellSize + 2;
		}
		else if (bayerPattern.equals("BGGR"))
		{	pixelA = rowStride + cellSize;
			pixelB = rowStride + 1;
			pixelC = cellSize + 1;
			pixelD = 2;
		}
		else if (bayerPattern.equals("GRBG"))
		{	pixelA = cellSize;
			pixelB = 1;
			pixelC = rowStride + cellSize + 1;
			pixelD = rowStride + 2;
		}

		// Any pattern other than these four leaves all offsets at 0, so each block's first element
		// is stretched four times.
		int end = rowStride;
		int width = rowStride / cellSize;
		// An odd column count drops the last column; e.g. rowStride 3003 with cellSize 3 gives
		// width 1001 and end 3000.
		if (width % 2 != 0) end = (width - 1) * cellSize;

		// y steps by two rows and x by 2*cellSize, so each inner pass handles one 2x2 block.
		for (int y = startRow; y < endRow; y += 2)
		{	int rowBase = rowStride * y;
			for (int x = 0; x < end; x += 2*cellSize)
			{	int raw = x + rowBase;
				int pixel1 = raw + pixelA;
				int pixel2 = raw + pixelB;
				int pixel3 = raw + pixelC;
				int pixel4 = raw + pixelD;
				data[pixel1] = ImageNormalizer.stretchFloatPixel(data[pixel1],factorA,minValue,offset);
				data[pixel2] = ImageNormalizer.stretchFloatPixel(data[pixel2],factorB,minValue,offset);
				data[pixel3] = ImageNormalizer.stretchFloatPixel(data[pixel3],factorC,minValue,offset);
				data[pixel4] = ImageNormalizer.stretchFloatPixel(data[pixel4],factorD,minValue,offset);
			}
		}
		return null;
	}

	@Override
	protected Void doInBackground()
	{	return applyBayerStretch();
	}

}
