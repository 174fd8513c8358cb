/*
 * Produces a preview-sized copy of an image in the background and stores it in
 * owner.resampledImage. resample clamps the requested size to the current result size. When the
 * width ratio is under 0.85, it builds a projective scaling transform, runs a ProjectionTask on
 * ExecutorHub.executor and waits for it; otherwise it passes the image on as is. Both paths end in
 * ImageProcessor.toPreview. done keeps the result only while no ImageLoader is running, and can
 * queue a status update on the event dispatch thread.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class ImageResampler extends SwingWorker {

	private BufferedImage sourceImage;
	final ImageProcessor owner;
	private int targetWidth, targetHeight;
	boolean notifyWhenDone;

	ImageResampler( ImageProcessor x, BufferedImage image, int targetWidth, int targetHeight, boolean notifyWhenDone ) {
		super();
		owner = x;
		sourceImage = image;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.notifyWhenDone = notifyWhenDone;
	}


	protected BufferedImage resample() {

		if (isCancelled())
			return null;

		// A target larger than the result image in either axis is replaced by the full result size
		// in both axes, so the preview is never enlarged. For example, a 3000x1000 request for a
		// 2000x1500 result becomes 2000x1500.
		if ((targetWidth > ImageProcessor.resultWidth) || (targetHeight > ImageProcessor.resultHeight)) {

			targetWidth = ImageProcessor.resultWidth;
			targetHeight = ImageProcessor.resultHeight;

		}

		// Only the width ratio sets the scale, and it is applied to both axes: a 500-pixel target
		// for a 2000-pixel result gives 0.25.
		double scaleFactorx = (double) targetWidth / ImageProcessor.resultWidth;

		BufferedImage image12;

		// A ratio of 0.85 or more, or the projection type at index 13, skips the transform and
		// sends the source straight to toPreview.
		if ((scaleFactorx < 0.85) && !(ImageProcessor.projectionType.equals(TalbeVik.projectionTypes[13]))) {

			Object[][][] stackSettings = new Object[1][1][12];
			Object[] backwardTransformArguments = new Object[13];
			Object[] forwardTransformArguments = new Object[13];

			// cRotation is the scaling matrix diag(s, s, 1). It goes into the backward arguments,
			// and the matrix returned by MatrixMath.invert for it goes into the forward arguments.
			double[][] cRotation;
			cRotation = new double[3][3];
			cRotation[0][0] = scaleFactorx;
			cRotation[1][1] = scaleFactorx;
			cRotation[2][2] = 1.0;

			double[][] cRotationInverse = MatrixMath.invert(cRotation);

			backwardTransformArguments[0] = "projective";
			backwardTransformArguments[1] = sourceImage.getWidth();
			backwardTransformArguments[2] = sourceImage.getHeight();
			backwardTransformArguments[4] = cRotation;
			cRotation = null;

			forwardTransformArguments[0] = "projective";
			forwardTransformArguments[1] = sourceImage.getWidth();
			forwardTransformArguments[2] = sourceImage.getHeight();
			forwardTransformArguments[4] = cRotationInverse;
			cRotationInverse = null;

			stackSettings[0][0][6] = sourceImage.getWidth();
			stackSettings[0][0][7] = sourceImage.getHeight();

			stackSettings[0][0][8] = backwardTransformArguments;
			stackSettings[0][0][9] = forwardTransformArguments;

			stackSettings[0][0][2] = "referenceFrameString";
			stackSettings[0][0][3] = null;

			stackSettings[0][0][4] = true;
			stackSettings[0][0][5] = null;

			backwardTransformArguments = null;
			forwardTransformArguments = null;

			String selectedReferenceName = null;
				double maxCycleToCycleRotationInDegrees = 1;
				double intensityClipCoeffecient = 1;
			boolean biLinearEnabled = false;
			String transformString = TalbeVik.methodNames[1];
			String projectionString = TalbeVik.classNames[0];
			boolean modalityState = false;
			Object[] arguments = new Object[50];

			// The task reads the source from slot 1 of arguments, and the scaled image is read
			// back from slot 1 of the array it returns.
			arguments[1] = sourceImage;

			cRotation = new double[3][3];
			cRotation[0][0] = 1.0;
			cRotation[1][1] = 1.0;
			cRotation[2][2] = 1.0;


			ProjectionTask projectionTask1 = new ProjectionTask(arguments, stackSettings, 0, projectionString, transformString, biLinearEnabled,
					maxCycleToCycleRotationInDegrees, selectedReferenceName, modalityState, intensityClipCoeffecient, false,
					"rectilinearProjection", "getComposition", false, 0, false, -1, cRotation, cRotation);

			sourceImage = null;

			// execute the task
			ExecutorHub.executor.submit(projectionTask1);

			// Polls the task every 50 ms. If this thread is interrupted, the task is cancelled and
			// no image is returned.
			while (!(projectionTask1.isDone())) {

				try {

					Thread.sleep(50);

				} catch (InterruptedException e) {

					projectionTask1.cancel(true);
					projectionTask1 = null;

					return null;

				}

			}

			// A failed or cancelled task cancels this worker too, so the isCancelled check below
			// returns null before arguments is read.
			try {

				// perform an explicit get() to trap any exception thrown during execution
				arguments = (Object[]) projectionTask1.get();

			} catch (java.lang.InterruptedException e) {

				cancel(true);

			} catch (java.util.concurrent.ExecutionException e) {

				ErrorReporter.report(e, "AlignAndResampler");
				cancel(true);

			} catch (java.util.concurrent.CancellationException e) {

				cancel(true);

			}

			projectionTask1 = null;

			stackSettings = null;

			backwardTransformArguments = null;
			forwardTransformArguments = null;

			cRotation = null;

			if (isCancelled())
				return null;

			image12 = (BufferedImage) arguments[1];

			arguments = null;

		} else
			image12 = sourceImage;

		BufferedImage image1 = ImageProcessor.toPreview(image12);

		image12 = null;
		sourceImage = null;

		return image1;

	}


	@Override
	public void done() {

		// keep the result only while no image is being loaded
		if (!(ExecutorHub.loadingImage)) {

			// A failed or cancelled run throws from get() and leaves resampledImage as it was.
			// While loadingImage is raised, the else branch below still calls get() but drops the
			// value.
			try {

				// get the value computed by the worker thread
				owner.resampledImage = (BufferedImage) get();

				if (notifyWhenDone) {

					SwingUtilities.invokeLater(new ResampleStatusUpdater(this));
				}

			}

			catch (InterruptedException | java.util.concurrent.ExecutionException | java.util.concurrent.CancellationException ignore) {}

		} else

			try {

				get();

			} catch (InterruptedException | java.util.concurrent.ExecutionException | java.util.concurrent.CancellationException ignore) {}

		sourceImage = null;

	}


	@Override
	protected Object doInBackground() {

		return resample();

	}

}
