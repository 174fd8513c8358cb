package unnamed;

import javax.swing.SwingWorker;

/**
 * Applies the Local Normalization Correction of one frame and band (NameTable's surface) in place
 * to a band of pixels. Pixels without data (0) stay 0; corrected values stay within 0..saturation
 * (no upper limit when saturation is 0).
 */
class LocalNormalizationBandAdjuster extends SwingWorker<Object, Void> {

	private final float[] pixels;
	private final int width;
	private final double[] coefficients;
	private final int degree;
	private final double saturation;

	LocalNormalizationBandAdjuster(float[] pixels, int width, double[][][] correction, int frame, int band, String model,
			double saturation) {
		this.pixels = pixels;
		this.width = width;
		this.coefficients = correction[frame][band];
		this.degree = NameTable.degreeOf(model);
		this.saturation = saturation;
	}

	@Override
	protected Object doInBackground() {
		int height = this.pixels.length / this.width;
		for (int y = 0; y < height; y++) {
			if (isCancelled()) return null;
			for (int x = 0; x < this.width; x++) {
				int i = y * this.width + x;
				if (this.pixels[i] == 0) continue;
				double v = this.pixels[i] + NameTable.value(this.coefficients, this.degree, x, y, this.width, height);
				if (this.saturation > 0) v = Math.min(v, this.saturation);
				this.pixels[i] = (float) Math.max(v, Float.MIN_VALUE);
			}
		}
		return null;
	}
}
