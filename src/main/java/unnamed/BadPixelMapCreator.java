package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

/**
 * Creates a bad pixel map from a master frame without a CFA: the twin of BadPixelMapCfaCreator,
 * with each band of the image (slot 1 of the frame record) taken as one plane; a pixel is marked
 * when any band marks it. Every map pixel starts at 127. With a master dark, the band is median
 * filtered (9x9), flattened and its noise is estimated; values above the rejected level plus the
 * sigma factor times the noise are marked 255 (hot). Otherwise, with a master flat, values below
 * the threshold scale times the band's level are marked 0 (cold/defect). get() returns the map,
 * TYPE_BYTE_GRAY, or null when cancelled.
 */
class BadPixelMapCreator extends SwingWorker<Object, Void> {

	private Object[] frame;
	private final double sigmaFactor, thresholdScale;
	private final boolean useMasterDark, useMasterFlat;

	BadPixelMapCreator(Object[] frame, double sigmaFactor, double thresholdScale, boolean useMasterDark,
			boolean useMasterFlat) {
		this.frame = frame;
		this.sigmaFactor = sigmaFactor;
		this.thresholdScale = thresholdScale;
		this.useMasterDark = useMasterDark;
		this.useMasterFlat = useMasterFlat;
	}

	@Override
	protected Object doInBackground() throws Exception {
		write("2) CALIBRATE: starting BadPixelMap creator...");
		WritableRaster raster = ((BufferedImage) frame[1]).getRaster();
		int width = raster.getWidth(), height = raster.getHeight();
		double[] result = new double[width * height];
		Arrays.fill(result, 127.0);
		for (int b = 0; b < raster.getNumBands(); b++) {
			double[] values = raster.getSamples(0, 0, width, height, b, (double[]) null);
			if (useMasterDark) {
				write("2) CALIBRATE: BadPixelMap: band " + b + ": median filtering, flattening and analysing noise of the MasterDark...");
				double[] smooth = (double[]) await(new MedianDoubleFilter(values.clone(), width, height, 9, 9, false),
						ExecutorHub.filterExecutor);
				if (smooth == null) return null;
				// flattening keeps the small-scale deviations on top of the global level
				double level = FrameAreaCalculator.compute(smooth, true);
				double[] flat = new double[values.length];
				for (int i = 0; i < flat.length; i++) flat[i] = values[i] - smooth[i] + level;
				double mu = FrameAreaCalculator.compute(
						OutlierRejection.reject(TalbeVik.rejectionContexts[1], flat, 40, 3D, 3D, true), true);
				Object[] estimates = (Object[]) await(
						new MultiResolutionSupportGaussianNoiseEstimateWorker(null, flat, width, height, 0, true),
						ExecutorHub.noiseExecutor);
				if (estimates == null) return null;
				double threshHot = mu + sigmaFactor * ((double[]) estimates[0])[0];
				for (int i = 0; i < flat.length; i++) {
					if (flat[i] > threshHot) result[i] = 255.0;
				}
			} else if (useMasterFlat) {
				write("2) CALIBRATE: BadPixelMap: band " + b + ": detecting cold/defect pixels from MasterFlat...");
				double[] kept = OutlierRejection.reject(TalbeVik.rejectionContexts[1], values, 3, 3D, 3D, false);
				// a level is taken only from more than 4096 samples left; a zero level marks nothing
				double level = (kept != null && kept.length > 4096) ? FrameAreaCalculator.compute(kept, false) : 0.0;
				if (level != 0.0) {
					double dead = thresholdScale * level;
					for (int i = 0; i < values.length; i++) {
						if (values[i] < dead) result[i] = 0.0;
					}
				}
			}
			if (isCancelled()) return null;
		}
		BufferedImage map = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		map.getRaster().setSamples(0, 0, width, height, 0, result);
		write("2) CALIBRATE: BadPixelMap: finished.");
		frame = null;
		return map;
	}

	/** Runs a nested worker and waits for its result; cancelling this creator cancels it (null). */
	private Object await(SwingWorker<Object, Void> worker, ExecutorService executor) throws Exception {
		executor.submit(worker);
		while (!worker.isDone()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignore) {
				// the cancel check below decides
			}
			if (isCancelled()) {
				worker.cancel(true);
				return null;
			}
		}
		return worker.get();
	}

	private static void write(String line) {
		ConsoleWindow.writeLine(line);
		ConsoleLog.console.sendToWorker("writeLineToConsoleString", 0, 0, line, null, 0, 0);
	}
}
