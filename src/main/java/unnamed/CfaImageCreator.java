package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Collapses a three-band CFA image, where each pixel holds only its own band and the others are
 * holes of 0 (CfaHoleFixer's output), into a one-band mosaic of the same sample type: each pixel
 * becomes the sum of its bands. get() returns the new gray image. Also named CFAImageCreator.
 */
class CfaImageCreator extends SwingWorker<BufferedImage, Void> {

	private BufferedImage image;

	CfaImageCreator(BufferedImage image) {
		this.image = image;
	}

	@Override
	protected BufferedImage doInBackground() {
		Raster in = image.getRaster();
		int w = in.getWidth(), h = in.getHeight(), bands = in.getNumBands();
		ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
				Transparency.OPAQUE, in.getDataBuffer().getDataType());
		WritableRaster out = cm.createCompatibleWritableRaster(w, h);
		double[] row = new double[w], sum = new double[w];
		for (int y = 0; y < h; y++) {
			if (isCancelled())
				return null;
			java.util.Arrays.fill(sum, 0.0);
			for (int b = 0; b < bands; b++) {
				in.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x < w; x++)
					sum[x] += row[x];
			}
			out.setSamples(0, y, w, 1, 0, sum);
			setProgress((int) (100L * (y + 1) / h));
		}
		image = null;
		return new BufferedImage(cm, out, false, null);
	}
}
