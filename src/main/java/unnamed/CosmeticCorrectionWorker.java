/*
 * Repairs flagged pixels in a band of rows of the LightFrameCalibrator's channel buffer on a
 * background thread. A pixel is repaired when its pixelSamples mask is 0 or 255; its replacement
 * comes from the nearest neighbours masked 127 along its row and column, taken two pixels apart,
 * weighted by owner.kernelWeights and bounded by limits built from the grid cell statistics in
 * values[2] and values[3]. Only pixels masked 127 are read as neighbours, and only pixels masked 0
 * or 255 are written, so the result does not depend on pixel order. Progress runs from 1 to 100,
 * and cancellation is checked after each row.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CosmeticCorrectionWorker extends SwingWorker<Void, Object> 
{
	
	/**
	 * Rows from startRow inclusive to endRow exclusive, each scanned across the full frameWidth.
	 */
	private int startRow;
    private int endRow;
	/**
	 * Grid geometry: a pixel belongs to cell ((x - offsetX) / binWidth, (y - offsetY) /
	 * binHeight), clamped at the last column and row.
	 */
	private int binWidth;
	private int offsetX;
	private int binHeight;
    private int offsetY;
	private int gridColumns;
	private int gridRows;
	/**
	 * Per-cell statistics indexed [statistic][cell]; rows 2 and 3 are read, with cell = gridY *
	 * gridColumns + gridX.
	 */
	private double[][] values;
	
    final LightFrameCalibrator owner;

    CosmeticCorrectionWorker(LightFrameCalibrator outer, int utStartRow, int utEndRow, 
	int utBinWidth, int utBinHeight, int utOffsetX, int utOffsetY, int utGridColumns, int utGridRows, double[][] utValues)
    {
		super();
		owner = outer;
		startRow = utStartRow;
		endRow = utEndRow;
        binWidth = utBinWidth;
		binHeight = utBinHeight;
		offsetX = utOffsetX;
		offsetY = utOffsetY;
		gridColumns = utGridColumns;
		gridRows = utGridRows;
		values = utValues;		
    }


    protected Void correctColumns()
    {
		if (isCancelled())
        {
            return null;
        }
		
		double centerValue = 0;
		double plusValue = 0;
		double maxValue = 0;
		double minValue = 0;
		double unit = 0;
		// unitFactor1 sums the kernel weights, unitFactor2 the weighted neighbour values
		double unitFactor1 = 0;
		double unitFactor2 = 0;
	    double weight = 0;
		// offsets of the kernel centre, kept at zero here
		double shiftX = 0;
		double shiftY = 0;
		double upperLimit = 0;
		double lowerLimit = 0;

		int centerX = 0; 
		int centerY = 0; 
		int offset = 0; 
		int gridX = 0; 
		int gridY = 0; 
		int gridIndex = 0; 
		int totalGridCells = 0; 
		
		setProgress(1);
		// Scratch buffers reused for every pixel: getPixels holds kernelSize x positions in column
		// 0 and y positions in column 1, and kernel holds the sampled neighbour values.
		int[][] getPixels = new int[owner.kernelSize][2];
		double[][] kernel = new double[owner.kernelSize][owner.kernelSize];
		totalGridCells = gridColumns * gridRows;
			
		for (int y = startRow; y < endRow; y++)
		{
			
			centerY = y;
			offset = centerY * owner.frameWidth;
			// Integer division; a value past the last grid row is clamped to gridRows - 1.
			gridY = (centerY - offsetY) / binHeight;
			if (gridY > gridRows - 1)
			{
				gridY = gridRows - 1;
			}
			
			for (int x = 0; x < owner.frameWidth; x++)
			{
				centerX = x;
				// Only pixels masked 0 or 255 are changed; every other pixel is left untouched.
				if ((owner.pixelSamples[centerX+offset] == 255) | (owner.pixelSamples[centerX+offset] == 0))
				{
					
					gridX = (centerX - offsetX) / binWidth;
					if (gridX > gridColumns - 1)
					{
						gridX = gridColumns - 1;
					}
					gridIndex = (gridY * gridColumns) + gridX; 
					if (gridIndex > totalGridCells - 1)
					{
						gridIndex = totalGridCells - 1;
					}

					// The cast to float drops the double precision of the cell statistics.
					centerValue = (float)values[2][gridIndex];
					plusValue = (float)values[3][gridIndex];
					
					// Positions step two pixels out from the centre and clamp at the frame edges;
					// for example, kernelSize 5, kernelCenter 2 and x = 1 give 0, 0, 1, 3, 5,
					// since -1 and -2 both clamp to 0.
					getPixels[owner.kernelCenter][0] = centerX;
					for (int i = owner.kernelCenter - 1; i >= 0; i--)
					{
						getPixels[i][0] = getPixels[i+1][0] - 2;
						if (getPixels[i][0] < 0)
						{
							getPixels[i][0] = 0;									
						}
						
					}
					for (int i = owner.kernelCenter + 1; i < owner.kernelSize; i++)
					{
						getPixels[i][0] = getPixels[i-1][0] + 2;
						if (getPixels[i][0] > owner.frameWidth - 1)
						{
							getPixels[i][0] = owner.frameWidth - 1;									
						}
					}
					
					getPixels[owner.kernelCenter][1] = centerY;
					for (int i = owner.kernelCenter - 1; i >= 0; i--)
					{
						getPixels[i][1] = getPixels[i+1][1] - 2;
						if (getPixels[i][1] < 0)
						{
							getPixels[i][1] = 0;									
						}
						
					}
					for (int i = owner.kernelCenter + 1; i < owner.kernelSize; i++)
					{
						getPixels[i][1] = getPixels[i-1][1] + 2;
						if (getPixels[i][1] > owner.frameHeight - 1)
						{
							getPixels[i][1] = owner.frameHeight - 1;									
						}
					}					
					

					shiftX = 0;
					shiftY = 0;
					unitFactor1 = 0;
					unitFactor2 = 0;			

					// A slot is filled only from a neighbour masked 127; the centre itself,
					// clamped positions that land back on it, and other masked pixels all stay 0.
					for (int i = 0; i < kernel.length; i++)
					{
						for (int j = 0; j < kernel[0].length; j++)					
						{					
							if (getPixels[j][0] + (getPixels[i][1] * owner.frameWidth) != centerX + offset)
							{
								if (owner.pixelSamples[getPixels[j][0] + (getPixels[i][1] * owner.frameWidth)] == 127)
								{
									kernel[i][j] = owner.channelSamples[getPixels[j][0] + (getPixels[i][1] * owner.frameWidth)];
								}
								else
								{
									kernel[i][j] = 0;
								}
							}
							else
							{
								kernel[i][j] = 0;
							}
						}
					}	

					// Only the nearest nonzero slot on each side of the centre row and column is
					// used, so at most four neighbours contribute; a neighbour whose value is
					// exactly 0 counts as missing.
					maxValue = 0;
					minValue = (double)Double.MAX_VALUE;				
					// With shift 0, the weight of slot i is kernelWeights[kernelResolution * i]
					// times unit, which is the centre weight of the other axis.
					unit = owner.kernelWeights[(int)(owner.kernelResolution * (owner.kernelCenter - shiftY))];

					for (int i = owner.kernelCenter - 1; i >= 0; i--)
					{
						if (kernel[owner.kernelCenter][i] != 0)
						{
							weight = owner.kernelWeights[(int)(owner.kernelResolution * (i - shiftX))] * unit;
							unitFactor1 += weight;
							unitFactor2 += (double)kernel[owner.kernelCenter][i] * weight;
							if (kernel[owner.kernelCenter][i] > maxValue)
							{
								maxValue = kernel[owner.kernelCenter][i];
							}
							if (kernel[owner.kernelCenter][i] < minValue)
							{
								minValue = kernel[owner.kernelCenter][i];
							}
							break;
						}
					}
					for (int i = owner.kernelCenter + 1; i < owner.kernelSize; i++)
					{
						if (kernel[owner.kernelCenter][i] != 0)
						{
							weight = owner.kernelWeights[(int)(owner.kernelResolution * (i - shiftX))] * unit;							
							unitFactor1 += weight;
							unitFactor2 += (double)kernel[owner.kernelCenter][i] * weight;
							if (kernel[owner.kernelCenter][i] > maxValue)
							{
								maxValue = kernel[owner.kernelCenter][i];
							}
							if (kernel[owner.kernelCenter][i] < minValue)
							{
								minValue = kernel[owner.kernelCenter][i];
							}
							break;
						}
					}
										
					unit = owner.kernelWeights[(int)(owner.kernelResolution * (owner.kernelCenter - shiftX))];
					
					for (int i = owner.kernelCenter - 1; i >= 0; i--)
					{
						if (kernel[i][owner.kernelCenter] != 0)
						{
							weight = unit * owner.kernelWeights[(int)(owner.kernelResolution * (i - shiftY))];
							unitFactor1 += weight;
							unitFactor2 += kernel[i][owner.kernelCenter] * weight;
							if (kernel[i][owner.kernelCenter] > maxValue)
							{
								maxValue = kernel[i][owner.kernelCenter];
							}
							if (kernel[i][owner.kernelCenter] < minValue)
							{
								minValue = kernel[i][owner.kernelCenter];
							}
							break;
						}
					}
					for (int i = owner.kernelCenter + 1; i < owner.kernelSize; i++)
					{
						if (kernel[i][owner.kernelCenter] != 0)
						{
							weight = unit * owner.kernelWeights[(int)(owner.kernelResolution * (i - shiftY))];
							unitFactor1 += weight;
							unitFactor2 += kernel[i][owner.kernelCenter] * weight;
							if (kernel[i][owner.kernelCenter] > maxValue)
							{
								maxValue = kernel[i][owner.kernelCenter];
							}
							if (kernel[i][owner.kernelCenter] < minValue)
							{
								minValue = kernel[i][owner.kernelCenter];
							}
							break;
						}
					}

					// unitFactor2 becomes the weighted mean of the contributors, or 0 if there are
					// none.
					if (unitFactor1 != 0)
					{
						unitFactor2 = unitFactor2 / unitFactor1;
					}
					else
					{
						unitFactor2 = 0;
					}
					
					// For mask 0, the limits scale the cell's centre value, and the centre value
					// minus 2 * plusValue, by max / mean; for example, centerValue 100, plusValue
					// 10, mean 100 and max 120 give upper 120 and lower 96, and since max lies in
					// that range the result is 120 - (24 / 24) * 20 = 100.
					if (owner.pixelSamples[centerX+offset] == 0)
					{	
						upperLimit = centerValue * (maxValue / unitFactor2);
						lowerLimit = (centerValue - (2.0 * plusValue)) * (maxValue / unitFactor2);					
									
						// Above upper the mean is used; inside the range the value slides from max
						// at lower to the mean at upper; below lower, max is kept.
						if (maxValue > upperLimit)
						{
							owner.channelSamples[centerX+offset] = unitFactor2;
						}
						else if (maxValue >= lowerLimit && maxValue <= upperLimit)
						{
							if (upperLimit - lowerLimit != 0)
							{
								owner.channelSamples[centerX+offset] = maxValue - ((maxValue - lowerLimit) / (upperLimit - lowerLimit) * (maxValue - unitFactor2)); 
							}
							else
							{
								owner.channelSamples[centerX+offset] = unitFactor2;
							}
						}
						else
						{												
							// With no neighbour, max / mean is 0 / 0, every comparison with NaN is
							// false, and the pixel becomes max, which is 0.
							owner.channelSamples[centerX+offset] = maxValue;
						}	

					}
					else
					{
						// Mask 255 mirrors this with min: above upper min is used, inside the
						// range the value moves from the mean at lower to min at upper, and below
						// lower the mean is used; for example, centerValue 100, plusValue 10, mean
						// 100 and min 80 give lower 80 and upper 96, so the result is 100.
						upperLimit = (centerValue + (2.0 * plusValue)) * (minValue / unitFactor2);
						lowerLimit = centerValue * (minValue / unitFactor2);
						
						if (minValue > upperLimit)
						{
						
							owner.channelSamples[centerX+offset] = minValue;
						
						}
						else if (minValue >= lowerLimit && minValue <= upperLimit)
						{
							if (upperLimit - lowerLimit != 0)
							{
								owner.channelSamples[centerX+offset] = unitFactor2 - ((minValue - lowerLimit) / (upperLimit - lowerLimit) * (unitFactor2 - minValue)); 
							}
							else
							{
								owner.channelSamples[centerX+offset] = unitFactor2;
							}
							
						}
						else
						{
							
							owner.channelSamples[centerX+offset] = unitFactor2;
							
						}			
							
					}
					
					// Copied so both buffers hold the corrected value. The mosaic takes it only from
					// the band that holds the pixel (the others are 0 there); the mono path has no mosaic.
					if ((owner.debayeredSamples != null) && (owner.channelSamples[centerX+offset] != 0))
					{
						owner.debayeredSamples[centerX+offset] = owner.channelSamples[centerX+offset];
					}

				}
	 
					
			}

			// Checked once per finished row, so a cancel leaves the earlier rows of the band
			// repaired and the later ones untouched.
			if (isCancelled())
			{
		        return null;
			}

			// Maps the rows done onto 1..99; for example, in a band of 100 rows, y - startRow = 50
			// gives 1 + 98 * 0.5 = 50.
			setProgress((int)((1 + (98 * ((double)(y - startRow) / (double)(endRow - startRow))))));
 			
		}
		
 		if (isCancelled())
		{
	        return null;
		}
		
		setProgress(100);
		return null;
    }


	/**
	 * get() rethrows a background failure as an ExecutionException, which is reported under a
	 * fixed label; interruption and cancellation are ignored.
	 */
	public void done()
    {
        try
        {
            get();
        }
        catch(InterruptedException interruptedException)
        {}
        catch(ExecutionException executionException)
        {
            ErrorReporter.report(executionException, "BadColumnCosmeticCorrectorCFAWorker");
        }
        catch(CancellationException cancellationException)
        {}
	}
	
    protected Void doInBackground()
    {
        return correctColumns();
    }
}
