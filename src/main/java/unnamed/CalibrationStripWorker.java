package unnamed;

import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.awt.image.BufferedImage;

/**
 * Base of the calibration strip workers of LightFrameCalibrator: calibrates rows [startRow, endRow)
 * of the owner's light, every band, with the owner's static masters. Per sample: light - bias (or
 * - dark, which holds the bias; with bias and a dark scale: - bias - scale * (dark - bias)), then /
 * (flat / flatChannelScale[band]), then + pedestalLevel * lightNormalization, clamped through
 * owner.clampSample. A master with fewer bands than the light (a CFA mosaic against a sparse
 * three-band light) is read at band min(band, bands - 1), and the light's empty (0) CFA sites stay
 * 0. While the owner's adaptive pedestal is not settled a pass only counts clipped pixels; the
 * settled pass writes the light.
 */
abstract class CalibrationStripWorker extends CosmeticStripWorker {

	private final boolean useBias, useDark, useFlat, scaleDark;
	private final WritableRaster light, bias, dark, flat;
	private final boolean round, write;
	private final double max, pedestal, scale;
	private final double[] row, b, d, f;

	/**
	 * darkScale is the owner's pedestal curve {A, B, light exposure, dark exposure}; with scaleDark
	 * set the dark current (dark - bias) is scaled by A + 2B * (dark exposure - light exposure).
	 * The owner's pass state (pedestalSettled, pedestalLevel) is read here, before the pass runs.
	 */
	CalibrationStripWorker(LightFrameCalibrator owner, int startRow, int endRow, boolean useBias, boolean useDark,
			boolean useFlat, boolean scaleDark, double[] darkScale) {
		super(owner, startRow, endRow, 1, 1, 0, 0, 1, 1, null, "CalibrationStripWorker");
		this.useBias = useBias;
		this.useDark = useDark;
		this.useFlat = useFlat;
		this.scaleDark = scaleDark && useBias && useDark && darkScale != null;
		light = ((BufferedImage)owner.lightFrame[1]).getRaster();
		bias = useBias ? ((BufferedImage)LightFrameCalibrator.masterBias[1]).getRaster() : null;
		dark = useDark ? ((BufferedImage)LightFrameCalibrator.masterDark[1]).getRaster() : null;
		flat = useFlat ? ((BufferedImage)LightFrameCalibrator.masterFlat[1]).getRaster() : null;
		final int type = light.getDataBuffer().getDataType();
		round = type != DataBuffer.TYPE_FLOAT && type != DataBuffer.TYPE_DOUBLE;
		write = owner.pedestalSettled;
		max = owner.lightNormalization;
		pedestal = LightFrameCalibrator.pedestalLevel * max;
		scale = this.scaleDark ? darkScale[0] + 2.0 * darkScale[1] * (darkScale[3] - darkScale[2]) : 1.0;
		final int w = light.getWidth();
		row = new double[w];
		b = new double[w];
		d = new double[w];
		f = new double[w];
	}

	@Override
	void step(int y) {
		final int w = light.getWidth();
		final int bands = light.getNumBands();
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
	}
}
