package unnamed;

import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Base of the strip workers of LightFrameCalibrator: calibrates rows [startRow, endRow) of the
 * owner's light, every band, with the owner's static masters. Per sample: light - bias (or - dark,
 * which holds the bias; with bias and a dark scale: - bias - scale * (dark - bias)), then / (flat /
 * flatChannelScale[band]), then + pedestalLevel, clamped through owner.clampSample. A master with
 * fewer bands than the light (a CFA mosaic against a sparse three-band light) is read at band
 * min(band, bands - 1), and the light's empty (0) CFA sites stay 0. While the owner's adaptive
 * pedestal is not settled a pass only counts clipped pixels; the settled pass writes the light.
 */
abstract class CalibrationStripWorker extends SwingWorker<Void, Object> {

	final LightFrameCalibrator owner;
	private final int startRow;
	private final int endRow;
	private final boolean useBias, useDark, useFlat, scaleDark;
	private final double[] darkScale;

	/**
	 * darkScale is the owner's pedestal curve {A, B, light exposure, dark exposure}; with scaleDark
	 * set the dark current (dark - bias) is scaled by A + 2B * (dark exposure - light exposure).
	 */
	CalibrationStripWorker(LightFrameCalibrator owner, int startRow, int endRow, boolean useBias, boolean useDark,
			boolean useFlat, boolean scaleDark, double[] darkScale) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
		this.useBias = useBias;
		this.useDark = useDark;
		this.useFlat = useFlat;
		this.scaleDark = scaleDark && useBias && useDark && darkScale != null;
		this.darkScale = darkScale;
	}

	@Override
	protected Void doInBackground() {
		setProgress(1);
		final WritableRaster light = ((BufferedImage)owner.lightFrame[1]).getRaster();
		final WritableRaster bias = useBias ? ((BufferedImage)LightFrameCalibrator.masterBias[1]).getRaster() : null;
		final WritableRaster dark = useDark ? ((BufferedImage)LightFrameCalibrator.masterDark[1]).getRaster() : null;
		final WritableRaster flat = useFlat ? ((BufferedImage)LightFrameCalibrator.masterFlat[1]).getRaster() : null;
		final int w = light.getWidth();
		final int bands = light.getNumBands();
		final int type = light.getDataBuffer().getDataType();
		final boolean round = type != DataBuffer.TYPE_FLOAT && type != DataBuffer.TYPE_DOUBLE;
		final boolean write = owner.pedestalSettled;
		final double max = owner.lightNormalization;
		final double pedestal = LightFrameCalibrator.pedestalLevel * max;
		final double scale = scaleDark ? darkScale[0] + 2.0 * darkScale[1] * (darkScale[3] - darkScale[2]) : 1.0;
		final double[] row = new double[w], b = new double[w], d = new double[w], f = new double[w];
		for (int y = startRow; y < endRow; y++) {
			for (int c = 0; c < bands; c++) {
				light.getSamples(0, y, w, 1, c, row);
				if (useBias) bias.getSamples(0, y, w, 1, Math.min(c, bias.getNumBands() - 1), b);
				if (useDark) dark.getSamples(0, y, w, 1, Math.min(c, dark.getNumBands() - 1), d);
				if (useFlat) flat.getSamples(0, y, w, 1, Math.min(c, flat.getNumBands() - 1), f);
				final boolean sparse = (useBias && bias.getNumBands() < bands) || (useDark && dark.getNumBands() < bands)
						|| (useFlat && flat.getNumBands() < bands);
				final double flatScale = useFlat ? owner.flatChannelScale[c] : 1.0;
				for (int x = 0; x < w; x++) {
					if (sparse && row[x] == 0) continue;
					double v = row[x];
					if (scaleDark) {
						v -= b[x] + scale * (d[x] - b[x]);
					} else if (useDark) {
						v -= d[x];
					} else if (useBias) {
						v -= b[x];
					}
					if (useFlat) v /= f[x] / flatScale;
					v = owner.clampSample(v + pedestal, max, !write, x, y);
					row[x] = round ? Math.rint(v) : v;
				}
				if (write) light.setSamples(0, y, w, 1, c, row);
			}
			if (isCancelled()) return null;
			setProgress((int)(1 + 98 * ((double)(y - startRow) / (double)(endRow - startRow))));
		}
		setProgress(100);
		return null;
	}

	/** Only a failure thrown by the computation is reported. */
	@Override
	protected void done() {
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			ErrorReporter.report(e, getClass().getSimpleName());
		} catch (CancellationException e) {
		}
	}
}
