package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.Arrays;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

/*******************************************************************************
* StarColorCalibrator : star colour calibration of a 3-band image set (slot 1),
* in place. StarAnalysisTask measures the stars; their band fluxes above the
* sky (star columns 26-28) give the 3x3 colour matrix that makes the median
* star neutral (red and blue scaled onto green). The sky of each band is the
* reference, so it stays where it is. StarColorCalibrationFloatWorker (float
* pixel-interleaved images) or StarColorCalibrationImageWorker (others) apply
* it in parallel slices. Without stars, or with one channel, the image is left
* as it is.
*******************************************************************************/
class StarColorCalibrator extends SwingWorker<Object[], Void> {

	private static final String LOG = "TOOLS: Star Color Calibrator: ";

	// read by the workers
	Object[] images;
	float[] pixels;
	double[] reference;
	double[][] matrix = new double[3][3];
	double[] offset = new double[3];
	float maxValue;
	int width;

	StarColorCalibrator(Object[] images) {
		this.images = images;
	}

	/***************************************************************************
	* doInBackground() : measures the stars, fits the matrix and applies it
	***************************************************************************/
	@Override
	protected Object[] doInBackground() throws Exception {
		// a one-channel image has no colours to calibrate, as ChannelAligner has none to align
		if (((BufferedImage) images[1]).getRaster().getNumBands() == 1) {
			ConsoleWindow.writeLine(LOG + "not starting because the image only has one channel");
			return images;
		}
		ConsoleWindow.writeLine(LOG + "analysing stars...");
		StarAnalysisTask stars = new StarAnalysisTask(images, false, "star color calibration", false, 0, 0);
		stars.addPropertyChangeListener(stars);
		ExecutorHub.analysisExecutor.submit(stars);
		Object[] row = ((Object[][]) stars.get())[0];
		double[] red = new double[0], blue = new double[0];
		if ((Boolean) row[6]) {
			float[][] table = (float[][]) row[3];
			red = new double[table.length];
			blue = new double[table.length];
			int n = 0;
			for (float[] star : table)
				if (star[26] > 0 && star[27] > 0 && star[28] > 0) {
					red[n] = star[27] / star[26];
					blue[n++] = star[27] / star[28];
				}
			red = Arrays.copyOf(red, n);
			blue = Arrays.copyOf(blue, n);
		}
		if (red.length == 0) {
			ConsoleWindow.writeLine(LOG + "no stars found, the image is left unchanged");
			return images;
		}
		ConsoleWindow.writeLine(LOG + "calibrating using " + red.length + " stars");
		matrix[0][0] = FrameAreaCalculator.median(red);
		matrix[1][1] = 1;
		matrix[2][2] = FrameAreaCalculator.median(blue);
		ConsoleWindow.writeLine(LOG + "multipliers: " + TalbeVik.numberFormat.format(matrix[0][0]) + " "
				+ TalbeVik.numberFormat.format(matrix[1][1]) + " " + TalbeVik.numberFormat.format(matrix[2][2]));
		LocationScaleEstimator sky = new LocationScaleEstimator(images, null, TalbeVik.channelModes[1], TalbeVik.estimationModes[0], false, -1, -1, -1, true, 32, null, true);
		ExecutorHub.analysisExecutor.submit(sky);
		reference = sky.get()[0];
		maxValue = (float) FrameAreaCalculator.calculate(images);
		BufferedImage image = (BufferedImage) images[1];
		width = image.getWidth();
		int slices = TalbeVik.threadCount;
		Future<?>[] workers = new Future<?>[slices];
		if (image.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT
				&& image.getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
			pixels = ((DataBufferFloat) image.getRaster().getDataBuffer()).getData();
			int count = pixels.length / 3;
			for (int s = 0; s < slices; s++)
				workers[s] = TalbeVik.workerPool.submit(new StarColorCalibrationFloatWorker(this, 3 * (int) ((long) count * s / slices), 3 * (int) ((long) count * (s + 1) / slices)));
		} else {
			int height = image.getHeight();
			for (int s = 0; s < slices; s++)
				workers[s] = TalbeVik.workerPool.submit(new StarColorCalibrationImageWorker(this, height * s / slices, height * (s + 1) / slices));
		}
		for (Future<?> worker : workers)
			worker.get();
		pixels = null;
		ConsoleWindow.writeLine(LOG + "finished successfully...");
		return images;
	}

	/***************************************************************************
	* clampSampleValue() / clampFloatValue() : a sample clamped to [0, max]
	***************************************************************************/
	static double clampSampleValue(double sample, float max) {
		return Math.max(0, Math.min(max, sample));
	}

	static float clampFloatValue(float sample, float max) {
		return Math.max(0f, Math.min(max, sample));
	}
}
