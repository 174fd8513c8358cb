package unnamed;

import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Converts the image of a frame record (slot 1) to another sample type in place: slot 1 gets the
 * new image and the same record is returned. With normalize the samples are divided by the
 * frame's white level (StatsUtil.normalizationOf) and multiplied by scale, so slot 23 becomes
 * scale and the per-channel levels in slot 5 follow; without it the values are kept. interleaved
 * gives a pixel-interleaved raster (one flat array, as ImageNormalizer2 reads it), else a banded
 * one.
 */
class ObjectConverterWorker extends SwingWorker<Object[], Void> {

	private final Object[] frame;
	private final int dataType;
	private final double scale;
	private final boolean normalize;
	private final boolean interleaved;

	ObjectConverterWorker(Object[] frame, int dataType, double scale, boolean normalize, boolean interleaved) {
		this.frame = frame;
		this.dataType = dataType;
		this.scale = scale;
		this.normalize = normalize;
		this.interleaved = interleaved;
	}

	@Override
	protected Object[] doInBackground() {
		setProgress(1);
		final Raster source = ((BufferedImage)frame[1]).getRaster();
		final int w = source.getWidth();
		final int h = source.getHeight();
		final int bands = source.getNumBands();
		final double factor = normalize ? scale / StatsUtil.normalizationOf(frame) : 1.0;
		int[] offsets = new int[bands];
		for (int b = 0; b < bands; b++) offsets[b] = b;
		final SampleModel model = interleaved ? new PixelInterleavedSampleModel(dataType, w, h, bands, w * bands, offsets)
				: new BandedSampleModel(dataType, w, h, bands);
		final WritableRaster target = Raster.createWritableRaster(model, null);
		final double[] row = new double[w];
		for (int y = 0; y < h; y++) {
			for (int b = 0; b < bands; b++) {
				source.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x < w; x++) row[x] *= factor;
				target.setSamples(0, y, w, 1, b, row);
			}
			if (isCancelled()) return null;
			setProgress((int)(1 + 98 * ((double)y / h)));
		}
		frame[1] = RasterConverter.toImage(target);
		if (normalize) {
			frame[23] = scale;
			if (frame[5] instanceof double[]) {
				// in place too: LightFrameCalibrator holds the master flat's levels as flatChannelScale
				double[] levels = (double[])frame[5];
				for (int c = 0; c < levels.length; c++) levels[c] *= factor;
			}
		}
		setProgress(100);
		return frame;
	}

	/** Only a failure thrown by the computation is reported. */
	@Override
	protected void done() {
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			ErrorReporter.report(e, "ImageObjectConverterWorker");
		} catch (CancellationException e) {
		}
	}
}
