/*
 * Turns the image in arguments[1] into a byte map in four background stages and returns it as
 * outputBands[band][row][column]. blend splits the rows into blocks and runs FillerWorker and then
 * FixHorizontalWorker tasks on them. It then splits the columns for FixVerticalWorker tasks, and
 * finally reuses the row blocks for CreateFinalMapWorker, which copies the shared one-band
 * bandBuffer into every band. Each stage submits one task per block to TalbeVik.executor and waits
 * for all of them before the next stage starts. Progress passes 5, 20, 55, 90 and 100.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

public class MultiBandBlender extends SwingWorker {

	// inputs
	Object[] arguments;
	/**
	 * Percentage of the image width that blend turns into overlapWidth pixels.
	 */
	private double overlapPercent;

	/**
	 * These fields are shared with the stage tasks. bandBuffer holds one byte per pixel, indexed
	 * [row][column]; outputBands is indexed [band][row][column]. The tasks read the image sizes
	 * and bandCount from here.
	 */
	byte[][] bandBuffer;
	byte[][][] outputBands;
	int imageWidth, imageHeight, bandCount, overlapWidth;

	// constructor
	public MultiBandBlender( Object[] arguments, double overlapPercent ) {

		this.arguments = arguments;
		this.overlapPercent = overlapPercent;

	}

	// main worker method
	protected byte[][][] blend() {

		if (isCancelled())
			return null;

		setProgress(Math.min(5, 100));

		// assemble an input frame buffer
		imageWidth = ((BufferedImage) arguments[1]).getWidth();
		imageHeight = ((BufferedImage) arguments[1]).getHeight();
		bandCount = ((BufferedImage) arguments[1]).getRaster().getNumBands();

		bandBuffer = new byte[imageHeight][imageWidth];

		// Rounds a percentage of the width: 12.5 percent of 1000 columns gives 125.
		overlapWidth = (int) Math.round(overlapPercent * imageWidth / 100);

		if (isCancelled())
			return null;

		// threadCount must be positive, since it divides the height here and the width below.
		int threadCount = TalbeVik.threadCount;

		// Rows are split into threadCount contiguous blocks, and the first remainder blocks get
		// one row more. For example, 10 rows over 3 threads give [0,4), [4,7) and [7,10). Each
		// entry holds an inclusive start and an exclusive end.
		int quotientRowValue = imageHeight / threadCount;
		int remainderRowValue = (int) ((float) imageHeight % threadCount);

		// Initialize thread partition array
		final int[][] threadPartitions = new int[threadCount][2];

		// Compute thread partitioning
		for (int q = 0; q < threadCount; q++) {

			if (q == 0)
				threadPartitions[q][0] = 0;

			else
				threadPartitions[q][0] = threadPartitions[q - 1][1];

			// Assign a block worth of row processing to the thread.
			if (remainderRowValue > 0) {

				// Block assignment is rowsPerThread + 1
				threadPartitions[q][1] = threadPartitions[q][0] + quotientRowValue + 1;
				--remainderRowValue;

			} else
				threadPartitions[q][1] = threadPartitions[q][0] + quotientRowValue;

		}

		FillerWorker[] fillerTasks = new FillerWorker[threadCount];

		// submit one filler task per row block
		for (int p = 0; p < threadCount; p++) {

			fillerTasks[p] = new FillerWorker(this, threadPartitions[p][0], threadPartitions[p][1]);
			TalbeVik.executor.submit(fillerTasks[p]);

		}

		// Tasks are awaited in submission order, polling every 100 ms. Interrupted sleeps are
		// ignored, and cancelling this worker cancels every unfinished task and returns null.
		for (int p = 0; p < threadCount; p++) {

			while (!(fillerTasks[p].isDone())) {

				try {

					Thread.sleep(100);

				} catch (InterruptedException e) {
				}

				if (isCancelled()) {

					for (int s = 0; s < fillerTasks.length; s++) {

						if ((fillerTasks[s] != null) && (!(fillerTasks[s].isDone())))
							fillerTasks[s].cancel(true);

						fillerTasks[s] = null;

					}

					fillerTasks = null;

					return null;

				}

				// Progress moves from 5 toward 20 as tasks finish; with 4 threads, waiting on the
				// second task reports 5 + 15 * 2/4 = 12.
				setProgress((int) (5 + (15 * ((p + 1.0) / threadCount))));

			}

			// A failed get() cancels this worker. The loop still goes on to later tasks, but their
			// waits end at the next isCancelled check, and cleanup cancels whatever is left.
			try {

				// Perform an explicit get() to trap any exception thrown during execution.
				fillerTasks[p].get();

				fillerTasks[p] = null;

			} catch (java.lang.InterruptedException e) {

				cancel(true);

			} catch (java.util.concurrent.ExecutionException e) {

				ErrorReporter.report(e, "MBBFillerWorker");
				cancel(true);

			} catch (java.util.concurrent.CancellationException e) {

				cancel(true);

			}

		}

		// Cancels any task still running and drops the references. The isCancelled check after it
		// turns a failed stage into a null result.
		for (int s = 0; s < fillerTasks.length; s++) {

			if ((fillerTasks[s] != null) && (!(fillerTasks[s].isDone())))
				fillerTasks[s].cancel(true);

			fillerTasks[s] = null;

		}

		fillerTasks = null;

		if (isCancelled())
			return null;

		setProgress(Math.min(20, 100));

		// The horizontal stage reuses the row blocks and reports progress from 20 to 55.
		FixHorizontalWorker[] fillerFixHorizontalTasks = new FixHorizontalWorker[threadCount];

		// submit one horizontal fix task per row block
		for (int p = 0; p < threadCount; p++) {

			fillerFixHorizontalTasks[p] = new FixHorizontalWorker(this, threadPartitions[p][0], threadPartitions[p][1]);
			TalbeVik.executor.submit(fillerFixHorizontalTasks[p]);

		}

		for (int p = 0; p < threadCount; p++) {

			while (!(fillerFixHorizontalTasks[p].isDone())) {

				try {

					Thread.sleep(100);

				} catch (InterruptedException e) {
				}

				if (isCancelled()) {

					for (int s = 0; s < fillerFixHorizontalTasks.length; s++) {

						if ((fillerFixHorizontalTasks[s] != null) && (!(fillerFixHorizontalTasks[s].isDone())))
							fillerFixHorizontalTasks[s].cancel(true);

						fillerFixHorizontalTasks[s] = null;

					}

					fillerFixHorizontalTasks = null;

					return null;

				}

				setProgress((int) (20 + (35 * ((p + 1.0) / threadCount))));

			}

			try {

				// Perform an explicit get() to trap any exception thrown during execution.
				fillerFixHorizontalTasks[p].get();

				fillerFixHorizontalTasks[p] = null;

			} catch (java.lang.InterruptedException e) {

				cancel(true);

			} catch (java.util.concurrent.ExecutionException e) {

				ErrorReporter.report(e, "MBBFixHorzontalWorker");
				cancel(true);

			} catch (java.util.concurrent.CancellationException e) {

				cancel(true);

			}

		}

		for (int s = 0; s < fillerFixHorizontalTasks.length; s++) {

			if ((fillerFixHorizontalTasks[s] != null) && (!(fillerFixHorizontalTasks[s].isDone())))
				fillerFixHorizontalTasks[s].cancel(true);

			fillerFixHorizontalTasks[s] = null;

		}

		fillerFixHorizontalTasks = null;

		if (isCancelled())
			return null;

		setProgress(Math.min(55, 100));

		// The vertical stage splits columns by the same rule: 10 columns over 4 threads give
		// [0,3), [3,6), [6,8) and [8,10).
		int quotientWidthValue = imageWidth / threadCount;
		int remainderWidthValue = (int) ((float) imageWidth % threadCount);

		// Initialize thread partition array
		final int[][] threadPartitionsWidth = new int[threadCount][2];

		// Compute thread partitioning
		for (int q = 0; q < threadCount; q++) {

			if (q == 0)
				threadPartitionsWidth[q][0] = 0;

			else
				threadPartitionsWidth[q][0] = threadPartitionsWidth[q - 1][1];

			// Assign a block worth of column processing to the thread.
			if (remainderWidthValue > 0) {

				// Block assignment is columnsPerThread + 1
				threadPartitionsWidth[q][1] = threadPartitionsWidth[q][0] + quotientWidthValue + 1;
				--remainderWidthValue;

			} else
				threadPartitionsWidth[q][1] = threadPartitionsWidth[q][0] + quotientWidthValue;

		}

		FixVerticalWorker[] fillerFixVerticalTasks = new FixVerticalWorker[threadCount];

		// submit one vertical fix task per column block
		for (int p = 0; p < threadCount; p++) {

			fillerFixVerticalTasks[p] = new FixVerticalWorker(this, threadPartitionsWidth[p][0], threadPartitionsWidth[p][1]);
			TalbeVik.executor.submit(fillerFixVerticalTasks[p]);

		}

		for (int p = 0; p < threadCount; p++) {

			while (!(fillerFixVerticalTasks[p].isDone())) {

				try {

					Thread.sleep(100);

				} catch (InterruptedException e) {
				}

				if (isCancelled()) {

					for (int s = 0; s < fillerFixVerticalTasks.length; s++) {

						if ((fillerFixVerticalTasks[s] != null) && (!(fillerFixVerticalTasks[s].isDone())))
							fillerFixVerticalTasks[s].cancel(true);

						fillerFixVerticalTasks[s] = null;

					}

					fillerFixVerticalTasks = null;

					return null;

				}

				setProgress((int) (55 + (35 * ((p + 1.0) / threadCount))));

			}

			try {

				// Perform an explicit get() to trap any exception thrown during execution.
				fillerFixVerticalTasks[p].get();

				fillerFixVerticalTasks[p] = null;

			} catch (java.lang.InterruptedException e) {

				cancel(true);

			} catch (java.util.concurrent.ExecutionException e) {

				ErrorReporter.report(e, "MBBFixVerticalWorker");
				cancel(true);

			} catch (java.util.concurrent.CancellationException e) {

				cancel(true);

			}

		}

		for (int s = 0; s < fillerFixVerticalTasks.length; s++) {

			if ((fillerFixVerticalTasks[s] != null) && (!(fillerFixVerticalTasks[s].isDone())))
				fillerFixVerticalTasks[s].cancel(true);

			fillerFixVerticalTasks[s] = null;

		}

		fillerFixVerticalTasks = null;

		setProgress(Math.min(90, 100));

		// outputBands is allocated only after the three bandBuffer stages. The final-map tasks
		// reuse the row blocks and report progress from 90 to 99.
		outputBands = new byte[bandCount][imageHeight][imageWidth];


		CreateFinalMapWorker[] createFinalMapTasks = new CreateFinalMapWorker[threadCount];

		// submit one final map task per row block
		for (int p = 0; p < threadCount; p++) {

			createFinalMapTasks[p] = new CreateFinalMapWorker(this, threadPartitions[p][0], threadPartitions[p][1]);
			TalbeVik.executor.submit(createFinalMapTasks[p]);

		}

		for (int p = 0; p < threadCount; p++) {

			while (!(createFinalMapTasks[p].isDone())) {

				try {

					Thread.sleep(100);

				} catch (InterruptedException e) {
				}

				if (isCancelled()) {

					for (int s = 0; s < createFinalMapTasks.length; s++) {

						if ((createFinalMapTasks[s] != null) && (!(createFinalMapTasks[s].isDone())))
							createFinalMapTasks[s].cancel(true);

						createFinalMapTasks[s] = null;

					}

					createFinalMapTasks = null;

					return null;

				}

				setProgress((int) (90 + (9 * ((p + 1.0) / threadCount))));

			}

			try {

				// Perform an explicit get() to trap any exception thrown during execution.
				createFinalMapTasks[p].get();

				createFinalMapTasks[p] = null;

			} catch (java.lang.InterruptedException e) {

				cancel(true);

			} catch (java.util.concurrent.ExecutionException e) {

				ErrorReporter.report(e, "MBBCreateFinalMapWorker");
				cancel(true);

			} catch (java.util.concurrent.CancellationException e) {

				cancel(true);

			}

		}

		for (int s = 0; s < createFinalMapTasks.length; s++) {

			if ((createFinalMapTasks[s] != null) && (!(createFinalMapTasks[s].isDone())))
				createFinalMapTasks[s].cancel(true);

			createFinalMapTasks[s] = null;

		}

		createFinalMapTasks = null;

		// bandBuffer is released once it is copied; outputBands stays referenced by this object
		// and is also returned.
		bandBuffer = null;

		setProgress(Math.min(100, 100));

		return outputBands;

	}


	/**
	 * Feathers one line of weights: a pixel with data that lies d pixels (1 at the edge) from the end
	 * of its run of data gets the weight 100 d / overlapWidth (at least 1, at most its weight).
	 */
	static void feather(byte[] line, int overlapWidth) {
		// left[x] counts the data pixels from the start of x's run up to x. The backward pass
		// counts right the same way from the end of the run, so min(left, right) is the distance
		// to the nearer end.
		int[] left = new int[line.length];
		for (int x = 0; x < line.length; x++) left[x] = line[x] == 0 ? 0 : (x == 0 ? 1 : left[x - 1] + 1);
		int right = 0;
		for (int x = line.length - 1; x >= 0; x--) {
			right = line[x] == 0 ? 0 : right + 1;
			if (line[x] != 0 && overlapWidth > 0)
				line[x] = (byte) Math.max(1, Math.min(line[x], 100 * Math.min(left[x], right) / overlapWidth));
		}
	}

	/**
	 * get() surfaces a failure of blend for reporting, while interruption and cancellation pass
	 * silently. arguments is released in every case.
	 */
	@Override
	public void done() {

		try {

			// Get the value computed by the worker thread.
			get();

		} catch (InterruptedException ignore) {}

		catch (java.util.concurrent.ExecutionException e) {

			ErrorReporter.report(e, "MultiBandBlender");

		} catch (java.util.concurrent.CancellationException e) {}

		arguments = null;

	}


	@Override
	protected Object doInBackground() {

		return blend();

	}

}
