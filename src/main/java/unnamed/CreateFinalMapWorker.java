/*
 * Copies rows startRow up to endRow of the owner's one-band bandBuffer into every band of
 * owner.outputBands, so all bands of a pixel get the same byte. MultiBandBlender runs one such
 * task per row block, and the blocks don't overlap, so the tasks write separate rows.
 */
package unnamed;

import javax.swing.SwingWorker;

class CreateFinalMapWorker extends SwingWorker {

	private int startRow, endRow;
	final MultiBandBlender owner;

	public CreateFinalMapWorker( MultiBandBlender x, int startRow, int endRow ) {
		super();
		owner = x;
		this.startRow = startRow;
		this.endRow = endRow;
	}


	protected byte[][][] copyRows() {

		if (isCancelled())
			return null;

		setProgress(1);

		// copy the buffer to outputBands
		for (int yIndex = startRow; yIndex < endRow; yIndex++) {

			if (isCancelled())
				return null;

			for (int xIndex = 0; xIndex < owner.imageWidth; xIndex++) {

				for (int b = 0; b < owner.bandCount; b++) {

					owner.outputBands[b][yIndex][xIndex] = owner.bandBuffer[yIndex][xIndex];

				}

			}

		}

		if (isCancelled())
			return null;

		setProgress(100);

		return null;

	}


	/**
	 * get() is called only to surface a failure of copyRows. An ExecutionException is reported,
	 * while interruption and cancellation pass silently.
	 */
	@Override
	public void done() {

		try {

			get();

		} catch (InterruptedException ignore) {}

		catch (java.util.concurrent.ExecutionException e) {

			ErrorReporter.report(e, "MBBCreateFinalMapWorker");

		} catch (java.util.concurrent.CancellationException e) {}

	}


	@Override
	protected Object doInBackground() {

		return copyRows();

	}

}
