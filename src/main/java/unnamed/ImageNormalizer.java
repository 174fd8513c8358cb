package unnamed;

import talbeVik.TalbeVik;

/**
 * Splits image rows into even-aligned slices, one worker per thread, and waits for all of them to
 * finish.
 */
public class ImageNormalizer
{
	// subtracts black from an unsigned 16 bit sample, clipping at 0
	static short clampSubtractShort(short value, int black)
	{	int temp = (int)(value & 0xffff) - black;
		if (temp < 0) temp = 0;
		return (short) temp;
	}

	// scales an unsigned 16 bit sample: (value - t) * f + d, clipped to 0..65535
	static short stretchShortPixel(short value, double f, double t, double d)
	{
		int v = (int)(((value & 0xffff) - t) * f + d);
		if (v < 0) v = 0;
		if (v > 65535) v = 65535;
		// Results above 32767 become negative shorts, which the 0xffff mask reads back as
		// unsigned.
		return (short) v;
	}

	// scales a float sample: (value - t) * f + d, clipped at 1.0
	static float stretchFloatPixel(float value, double f, double t, double d)
	{	float v = (float)((value - t) * f + d);
		if (v > 1.0f) v = 1.0f;
		return v;
	}

	public void subtractBlack(String bayerPattern, short[ ]shortData, int cellSize, int rowStride, int height, final int black)
	{
		// Must be at least 1; zero throws ArithmeticException in the division below.
		final int nThreads = TalbeVik.threadCount;

		// only process an even number of rows
		if (height % 2 == 1) height--;

		// ensure even number of rows per Thread
		int rowsPerThread = height / nThreads + 1;
		// Even slice sizes make every slice start on an even row, aligned with the 2x2 pattern.
		if (rowsPerThread % 2 != 0) rowsPerThread++;

		// prepare array of thread boundaries
		int[ ] [ ]thread = new int[nThreads] [2];
		for (int i=0; i<nThreads; i++)
		{
			thread[i] [0] = i*rowsPerThread;
			thread[i] [1] = i*rowsPerThread + rowsPerThread;
		}

		// start Workers
		SubtractBlackWorker[ ] readWorker = new SubtractBlackWorker[nThreads];
		for(int i=0;i<nThreads;i++)
		{	readWorker[i] = new SubtractBlackWorker(this, thread[i] [0],thread[i] [1], height, bayerPattern, cellSize, rowStride, shortData, black);
			TalbeVik.executor.submit(readWorker[i]);
		}

		// wait for all Workers to end
		for(int i=0;i<nThreads;i++)
		try 
		{
			// Blocks until this worker ends; a failure is reported and the remaining workers are
			// still awaited.
			Void unused = readWorker[i].get();
			readWorker[i] = null;
		}
		catch (InterruptedException ignore) {}
		catch (java.util.concurrent.ExecutionException e)
		{
			ErrorReporter.report(e,"SubtractBlackWorker");
		}
		catch (java.util.concurrent.CancellationException ignore) {}
		thread = null;
	}

	public void normalizeShort(String bayerPattern, short[ ]shortData, int cellSize, int rowStride, int height, double factorA, double factorB, double factorC, double factorD, double borderA, double borderO, double targetrange)
	{	// combined black level and target offset shared by all workers
		double blackSub = borderA + borderO;
		double targetAdd = blackSub * targetrange;

		final int nThreads = TalbeVik.threadCount;

		// only process an even number of rows
		if (height % 2 == 1) height--;

		// ensure even number of rows per Thread
		int rowsPerThread = height / nThreads + 1;
		if (rowsPerThread % 2 != 0) rowsPerThread++;

		// prepare array of thread boundaries
		int[ ] [ ]thread = new int[nThreads] [2];
		for (int i=0; i<nThreads; i++)
		{
			thread[i] [0] = i*rowsPerThread;
			thread[i] [1] = i*rowsPerThread + rowsPerThread;
		}

		// start Workers
		NormalizeDoubleWorker[ ] readWorker = new NormalizeDoubleWorker[nThreads];
		for(int i=0;i<nThreads;i++)
		{	readWorker[i] = new NormalizeDoubleWorker(this, thread[i] [0],thread[i] [1], bayerPattern, shortData, cellSize, rowStride, height, factorA, factorB, factorC, factorD, blackSub, targetAdd);
			TalbeVik.executor.submit(readWorker[i]);
		}

		// wait for all Workers to end
		for(int i=0;i<nThreads;i++)
		try 
		{
			// Blocks until this worker ends; a failure is reported and the remaining workers are
			// still awaited.
			Void unused = readWorker[i].get();
			readWorker[i] = null;
		}
		catch (InterruptedException ignore) {}
		catch (java.util.concurrent.ExecutionException e)
		{
			ErrorReporter.report(e,"NormalizeWorker");
		}
		catch (java.util.concurrent.CancellationException ignore) {}
		thread = null;
	}

	public void normalizeFloat(String bayerPattern, float[ ]floatData, int cellSize, int rowStride, int height, double factorA, double factorB, double factorC, double factorD, double borderA, double borderO, double targetrange)
	{	// combined black level and target offset shared by all workers
		// These become the worker's minValue and offset, so each sample maps to (value - blackSub)
		// * factor + targetAdd.
		double blackSub = borderA + borderO;
		double targetAdd = blackSub * targetrange;

		// only process an even number of rows
		if (height % 2 == 1) height--;

		final int nThreads = TalbeVik.threadCount;

		// ensure even number of rows per Thread
		int rowsPerThread = height / nThreads + 1;
		if (rowsPerThread % 2 != 0) rowsPerThread++;

		// prepare array of thread boundaries
		int[ ] [ ]thread = new int[nThreads] [2];
		for (int i=0; i<nThreads; i++)
		{
			thread[i] [0] = i*rowsPerThread;
			thread[i] [1] = i*rowsPerThread + rowsPerThread;
		}

		// start Workers
		FloatBayerWorker[ ] readWorker = new FloatBayerWorker[nThreads];
		for(int i=0;i<nThreads;i++)
		{	readWorker[i] = new FloatBayerWorker(this, thread[i] [0],thread[i] [1], bayerPattern, floatData, cellSize, rowStride, height, factorA, factorB, factorC, factorD, blackSub, targetAdd);
			TalbeVik.executor.submit(readWorker[i]);
		}

		// wait for all Workers to end
		for(int i=0;i<nThreads;i++)
		try 
		{
			Void unused = readWorker[i].get();
			readWorker[i] = null;
		}
		catch (InterruptedException ignore) {}
		catch (java.util.concurrent.ExecutionException e)
		{
			ErrorReporter.report(e,"NormalizeFloatWorker");
		}
		catch (java.util.concurrent.CancellationException ignore) {}
		thread = null;
	}

}
