package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Resamples a frame record onto the reference frame's grid. alignmentData[0] is the 3x3 matrix that
 * maps a pixel (x, y, 1) of the output grid to the frame's coordinates (perspective divide
 * included); the output is width x height pixels (the frame's size when not positive). Each band
 * is interpolated bilinearly; pixels that fall outside the frame become 0. get() returns a new
 * record with the resampled image in slot 1 and its size in slot 21; the last one is kept in
 * cachedResult until a normalisation run clears it.
 */
class AlignAndResampleTask extends SwingWorker<Object[], Void> {

	static Object cachedResult;

	private final Object[] frame;
	private final double[][] matrix;
	private final int width, height;

	AlignAndResampleTask(Object[] frame, Object[] alignmentData, int referenceIndex, int width, int height,
			boolean quadratic, int outHeight, String resampleMode, boolean debayerOnly, double kernelSigma,
			double alignRadius, double offsetX, double red, double green, String name, boolean flag, int index,
			boolean estimatePedestal, double sampling) {
		this.frame = frame;
		this.matrix = (double[][]) alignmentData[0];
		this.width = width;
		this.height = height;
	}

	@Override
	protected Object[] doInBackground() {
		BufferedImage image = (BufferedImage) frame[1];
		Raster in = image.getRaster();
		int w = width > 0 ? width : image.getWidth(), h = height > 0 ? height : image.getHeight();
		int bands = in.getNumBands(), inW = in.getWidth(), inH = in.getHeight();
		WritableRaster out = in.createCompatibleWritableRaster(w, h);
		for (int y = 0; y < h; y++) {
			if (isCancelled())
				return null;
			for (int x = 0; x < w; x++) {
				double z = matrix[2][0] * x + matrix[2][1] * y + matrix[2][2];
				double sx = (matrix[0][0] * x + matrix[0][1] * y + matrix[0][2]) / z;
				double sy = (matrix[1][0] * x + matrix[1][1] * y + matrix[1][2]) / z;
				if (!(sx >= 0 && sy >= 0 && sx <= inW - 1 && sy <= inH - 1))
					continue;
				int x0 = (int) sx, y0 = (int) sy, x1 = Math.min(x0 + 1, inW - 1), y1 = Math.min(y0 + 1, inH - 1);
				double fx = sx - x0, fy = sy - y0;
				for (int b = 0; b < bands; b++) {
					double top = in.getSampleDouble(x0, y0, b) * (1 - fx) + in.getSampleDouble(x1, y0, b) * fx;
					double bottom = in.getSampleDouble(x0, y1, b) * (1 - fx) + in.getSampleDouble(x1, y1, b) * fx;
					out.setSample(x, y, b, top * (1 - fy) + bottom * fy);
				}
			}
			setProgress((int) (100L * (y + 1) / h));
		}
		Object[] result = frame.clone();
		result[1] = new BufferedImage(image.getColorModel(), out, image.isAlphaPremultiplied(), null);
		result[21] = new int[] { w, h };
		cachedResult = result;
		return result;
	}
}
