package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * Warps a frame record (slot 1) onto the reference grid with its registration: registration[index]
 * holds one row per band (or one row for all bands), row[8] the model that maps the frame onto the
 * reference and row[9] the one that maps back, each {model name, width, height, distortion
 * terms, double[3][3] matrix} or, for the model "pol", its polynomial coefficients in slot 5
 * (TransformFunctions); the output is width x height of the model times the scale. Without
 * drizzle each output pixel is interpolated from the frame with the resampling filter
 * (TalbeVik.resamplingFilters: bilinear, bicubic, lanczos-3); with drizzle each frame pixel drops
 * a square of dropletSize pixels onto the output, spread by the kernel (square: by overlap, point:
 * onto one pixel, gaussian: by a gaussian of the droplet's width). Output pixels that no frame
 * pixel reaches are 0. get() returns a copy of the record with the warped image in slot 1 and its
 * size in slot 21. Of a distortion model only the projective matrix is applied.
 */
class ProjectionTask extends SwingWorker<Object[], Void> {

	private final Object[] frame;
	private final Object[][] registration;
	private final String filter, kernel;
	private final boolean drizzle;
	private final double scale, dropletSize;

	ProjectionTask(Object[] frame, Object[][][] registration, int index, String filter, String frameKey, boolean drizzle,
			double scale, String kernel, boolean commonArea, double dropletSize, boolean unused11, String projection,
			String composition, boolean unused14, int unused15, boolean unused16, int unused17, double[][] projectionMatrix,
			double[][] inverseProjectionMatrix) {
		this.frame = frame;
		this.registration = registration[index];
		this.filter = filter;
		this.drizzle = drizzle;
		this.scale = scale;
		this.kernel = kernel;
		this.dropletSize = dropletSize;
	}

	@Override
	protected Object[] doInBackground() {
		BufferedImage image = (BufferedImage) frame[1];
		Raster in = image.getRaster();
		int bands = in.getNumBands();
		Object[] model = (Object[]) registration[0][9];
		int w = (int) Math.round((Integer) model[1] * scale), h = (int) Math.round((Integer) model[2] * scale);
		WritableRaster out = in.createCompatibleWritableRaster(w, h);
		boolean integer = out.getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT
				&& out.getDataBuffer().getDataType() != DataBuffer.TYPE_DOUBLE;
		double max = out.getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE ? 255 : 65535;
		for (int b = 0; b < bands; b++) {
			Object[] row = registration[registration.length == bands ? b : 0];
			float[] plane = in.getSamples(0, 0, in.getWidth(), in.getHeight(), b, new float[in.getWidth() * in.getHeight()]);
			double[] warped = drizzle ? drizzle(plane, in.getWidth(), in.getHeight(), (Object[]) row[8], w, h)
					: resample(plane, in.getWidth(), in.getHeight(), (Object[]) row[9], w, h);
			if (warped == null) return null;
			for (int i = 0; i < warped.length; i++)
				out.setSample(i % w, i / w, b, integer ? Math.max(0, Math.min(max, Math.rint(warped[i]))) : warped[i]);
			setProgress(100 * (b + 1) / bands);
		}
		Object[] result = frame.clone();
		result[1] = new BufferedImage(image.getColorModel(), out, image.isAlphaPremultiplied(), null);
		result[21] = new int[] { w, h };
		return result;
	}

	/** The point (x, y) through a model: its polynomial ("pol", coefficients in [5]) or its matrix [4]. */
	private static double[] map(Object[] model, double x, double y) {
		if ("pol".equals(model[0])) {
			double[][] out = new double[1][2];
			TransformFunctions.applyTransform((double[]) model[5], new double[][] { { x, y } }, out);
			return out[0];
		}
		double[] p = { x, y };
		MatrixMath.multiplyVector((double[][]) model[4], p, p);
		return p;
	}

	/** Each output pixel from the frame point the reference-to-frame model gives for its centre. */
	private double[] resample(float[] plane, int inW, int inH, Object[] model, int w, int h) {
		int radius = filter.equals(TalbeVik.resamplingFilters[2]) ? 3 : filter.equals(TalbeVik.resamplingFilters[1]) ? 2 : 1;
		double[] out = new double[w * h];
		double[] wx = new double[2 * radius], wy = new double[2 * radius];
		for (int y = 0; y < h; y++) {
			if (isCancelled()) return null;
			for (int x = 0; x < w; x++) {
				double u = (x + 0.5) / scale - 0.5, v = (y + 0.5) / scale - 0.5;
				double[] source = map(model, u, v);
				double sx = source[0], sy = source[1];
				if (!(sx >= 0 && sy >= 0 && sx <= inW - 1 && sy <= inH - 1)) continue;
				int x0 = (int) Math.floor(sx) - radius + 1, y0 = (int) Math.floor(sy) - radius + 1;
				double sum = 0, weight = 0;
				for (int k = 0; k < 2 * radius; k++) {
					wx[k] = weight(sx - (x0 + k), radius);
					wy[k] = weight(sy - (y0 + k), radius);
				}
				for (int j = 0; j < 2 * radius; j++) {
					int yy = Math.max(0, Math.min(inH - 1, y0 + j));
					for (int i = 0; i < 2 * radius; i++) {
						double c = wx[i] * wy[j];
						sum += c * plane[yy * inW + Math.max(0, Math.min(inW - 1, x0 + i))];
						weight += c;
					}
				}
				out[y * w + x] = weight == 0 ? 0 : sum / weight;
			}
			setProgress(Math.min(99, 100 * (y + 1) / h));
		}
		return out;
	}

	/** Filter weight at distance d: linear (radius 1), cubic convolution (2) or lanczos-3 (3). */
	private static double weight(double d, int radius) {
		d = Math.abs(d);
		if (radius == 1) return Math.max(0, 1 - d);
		if (radius == 2) return d < 1 ? 1.5 * d * d * d - 2.5 * d * d + 1 : d < 2 ? -0.5 * d * d * d + 2.5 * d * d - 4 * d + 2 : 0;
		if (d < 1e-9) return 1;
		return d < 3 ? 3 * Math.sin(Math.PI * d) * Math.sin(Math.PI * d / 3) / (Math.PI * Math.PI * d * d) : 0;
	}

	/** Drops every frame pixel, mapped by the frame-to-reference model, onto the output. */
	private double[] drizzle(float[] plane, int inW, int inH, Object[] model, int w, int h) {
		double[] sum = new double[w * h], weights = new double[w * h];
		double half = dropletSize * scale / 2, sigma = Math.max(half, 0.25);
		boolean point = kernel.equals("point"), gaussian = kernel.equals("gaussian");
		int reach = gaussian ? (int) Math.ceil(2 * sigma) : (int) Math.ceil(half);
		for (int y = 0; y < inH; y++) {
			if (isCancelled()) return null;
			for (int x = 0; x < inW; x++) {
				double[] target = map(model, x, y);
				double cx = (target[0] + 0.5) * scale - 0.5, cy = (target[1] + 0.5) * scale - 0.5;
				float value = plane[y * inW + x];
				if (point) {
					int px = (int) Math.round(cx), py = (int) Math.round(cy);
					if (px >= 0 && py >= 0 && px < w && py < h) {
						sum[py * w + px] += value;
						weights[py * w + px] += 1;
					}
					continue;
				}
				for (int py = (int) Math.round(cy) - reach; py <= (int) Math.round(cy) + reach; py++) {
					if (py < 0 || py >= h) continue;
					for (int px = (int) Math.round(cx) - reach; px <= (int) Math.round(cx) + reach; px++) {
						if (px < 0 || px >= w) continue;
						double c = gaussian ? Math.exp(-((px - cx) * (px - cx) + (py - cy) * (py - cy)) / (2 * sigma * sigma))
								: overlap(cx - half, cx + half, px - 0.5, px + 0.5) * overlap(cy - half, cy + half, py - 0.5, py + 0.5);
						sum[py * w + px] += c * value;
						weights[py * w + px] += c;
					}
				}
			}
			setProgress(Math.min(99, 100 * (y + 1) / inH));
		}
		for (int i = 0; i < sum.length; i++) sum[i] = weights[i] > 0 ? sum[i] / weights[i] : 0;
		return sum;
	}

	private static double overlap(double a0, double a1, double b0, double b1) {
		return Math.max(0, Math.min(a1, b1) - Math.max(a0, b0));
	}
}
