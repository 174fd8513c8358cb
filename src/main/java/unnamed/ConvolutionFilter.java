package unnamed;

import java.util.concurrent.ExecutionException;

import talbeVik.TalbeVik;

/***************************************************************************
* ConvolutionFilter : the vertical pass of a separable kernel convolution of
* one float plane (width x height, row by row). The kernel is normalised to a
* sum of 1; the rows are split over ConvolutionWorker, which read input and
* write output, clamped to 0..maxValue.
***************************************************************************/
class ConvolutionFilter
{
	final int width, height, kernelRadius, kernelSize;
	final float[] kernel, input, output;
	final float maxValue;

	ConvolutionFilter(float[] input, int width, int height, float[] kernel, float maxValue)
	{
		this.input = input;
		this.width = width;
		this.height = height;
		this.kernelSize = kernel.length;
		this.kernelRadius = kernel.length / 2;
		this.maxValue = maxValue;
		this.output = new float[input.length];
		float sum = 0.0f;
		for (float k : kernel)
			{
			sum += k;
			}
		this.kernel = new float[kernel.length];
		for (int i = 0; i < kernel.length; i ++)
			{
			this.kernel[i] = kernel[i] / sum;
			}
	}

	/***************************************************************************
	* filter() : runs the vertical pass over all rows and returns output
	***************************************************************************/
	float[] filter()
	{
		int n = Math.max(1, Math.min(TalbeVik.threadCount, height));
		ConvolutionWorker[] workers = new ConvolutionWorker[n];
		for (int i = 0; i < n; i ++)
			{
			workers[i] = new ConvolutionWorker(this, height * i / n, height * (i + 1) / n);
			ExecutorHub.filterExecutor.submit(workers[i]);
			}
		try
			{
			for (ConvolutionWorker worker : workers)
				{
				worker.get();
				}
			}
		catch (InterruptedException | ExecutionException e)
			{
			throw new IllegalStateException(e);
			}
		return output;
	}

	/***************************************************************************
	* clamp() : value limited to 0..maxValue
	***************************************************************************/
	static float clamp(float value, float maxValue)
	{
		return Math.max(0.0f, Math.min(value, maxValue));
	}
}
