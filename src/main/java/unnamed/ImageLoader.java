/*
 * Loads a chosen image in the background and records its size, band layout and bit depth in shared
 * static fields of ImageProcessor and ExecutorHub. The constructor raises ExecutorHub.loadingImage
 * and busy and clears the previous loadedImage and bitsLabel. prepareImage then fills in the
 * metadata and can resample the image. done publishes the result as ImageProcessor.loadedImage and
 * lowers the flags. While loadingImage is raised, ImageResampler.done drops its result.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

import javax.swing.SwingWorker;

class ImageLoader extends SwingWorker {

	private BufferedImage sourceImage;
	final ImageProcessor owner;

	ImageLoader( ImageProcessor x, BufferedImage image, int scale, int bits ) {

		owner = x;

		ExecutorHub.loadingImage = true;
		ImageProcessor.loadedImage = null;

		ExecutorHub.busy = true;

		sourceImage = image;

		ImageProcessor.scaleFactor = scale;

		ExecutorHub.bitsLabel = null;

		ImageProcessor.bitDepthMode = bits;

	}


	protected BufferedImage prepareImage() {

		owner.inputHeight = TalbeVik.inputPreview.getHeight();
		owner.inputWidth = TalbeVik.inputPreview.getWidth();

		if (TalbeVik.autoScale.isSelected()) {

			ExecutorHub.zoom = 1.0;

		} else if (!(TalbeVik.autoScale.isSelected())) {}

		owner.dataType = sourceImage.getRaster().getDataBuffer().getDataType();
		owner.numBands = sourceImage.getRaster().getNumBands();

		// label the bit depth of the selected mode
		if (ImageProcessor.bitDepthMode == 0)
			ExecutorHub.bitsLabel = "8bits";

		else if (ImageProcessor.bitDepthMode == 1)
			ExecutorHub.bitsLabel = "16bits";

		else if (ImageProcessor.bitDepthMode == 2)
			ExecutorHub.bitsLabel = "16bits";

		// mode 3 leaves the label unset
		else if (ImageProcessor.bitDepthMode == 3)
			;

		else if (ImageProcessor.bitDepthMode == 4) {

			// Mode 4 also sets owner.normalizer to 1/65535 for 16-bit integer rasters (USHORT or
			// SHORT) and to 1 for every other data type.
			ExecutorHub.bitsLabel = "32bits";

			// normalizer for 16bit integer data
			owner.normalizer = (owner.dataType == DataBuffer.TYPE_USHORT) | (owner.dataType == DataBuffer.TYPE_SHORT)
			? 1f / (float) (Math.pow(2, 16) - 1) : 1f;

		}

		// The label becomes width x height plus the bit-depth text, e.g. "4000x3000 16bits". In
		// mode 3 or an unlisted mode bitsLabel is still null here, and string concatenation writes
		// "null".
		ExecutorHub.bitsLabel = sourceImage.getWidth() + "x" + sourceImage.getHeight() + " " + ExecutorHub.bitsLabel;

		ImageProcessor.sourceWidth = sourceImage.getWidth();
		ImageProcessor.sourceHeight = sourceImage.getHeight();

		if (!(TalbeVik.resampleEnabled.isSelected()))
			owner.resampleFactor = 1;

		else {

			owner.resampleFactor = ImageProcessor.scaleFactor;

			sourceImage = ImageProcessor.scaleImage(owner, sourceImage, owner.resampleFactor, ImageProcessor.sourceWidth, ImageProcessor.sourceHeight, false);

		}

		// sourceWidth/Height keep the size before resampling and resultWidth/Height the size after
		// it; with resampling off the two pairs match.
		ImageProcessor.resultWidth = sourceImage.getWidth();
		ImageProcessor.resultHeight = sourceImage.getHeight();

		return sourceImage;

	}


	@Override
	public void done() {

		try {

			ImageProcessor.loadedImage = (BufferedImage) get();

		}

		catch (InterruptedException | java.util.concurrent.ExecutionException | java.util.concurrent.CancellationException e) {}

		// After a failed or cancelled load, loadedImage keeps the null set by the constructor. The
		// flags below are still lowered, so imageReady turns true either way.
		sourceImage = null;

		ExecutorHub.imageReady = true;

		ExecutorHub.busy = false;

		ExecutorHub.loadingImage = false;

	}


	@Override
	protected Object doInBackground() {

		return prepareImage();

	}

}
