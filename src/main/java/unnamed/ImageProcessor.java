package unnamed;

import talbeVik.TalbeVik;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Shows an image set (slot 1 a BufferedImage) in the main window's preview (ExecutorHub.previewPanel):
 * ImageLoader takes its size and bit depth and reduces it by a whole factor, ImageResampler fits it
 * to the preview area and toPreview stretches it to 8 bits with the stretch controls
 * (StretchPreviewPanel) and the RGB multipliers. The status line tells each stage. The image set
 * shown last is current; the stretch controls and the save action work on it.
 */
public class ImageProcessor {

	// bit depth of the shown image: 0 8-bit, 1 16-bit unsigned, 2 16-bit signed, 3 32-bit integer, 4 floats
	static int bitDepthMode;
	static BufferedImage loadedImage;
	static int previewWidth, previewHeight;
	// projection of the shown image: projectionTypes[13] ("none", a frame) leaves ProjectionTask out of the fit
	static String projectionType = TalbeVik.projectionTypes[13];
	static int resultWidth, resultHeight, scaleFactor, sourceWidth, sourceHeight;
	static String statusText;
	static volatile ImageProcessor current;

	Dimension previewSize;
	BufferedImage resampledImage;
	int inputHeight, inputWidth, dataType, numBands, resampleFactor;
	float normalizer = 1f;
	// the image set shown
	final Object[] frame;

	ImageProcessor(Object[] frame) {
		this.frame = frame;
	}

	/***************************************************************************
	* showSelected() : shows the frame of the row selected in the frame table
	***************************************************************************/
	public static void showSelected() {
		int row = ExecutorHub.table.getSelectedRow();
		if (row < 0)
			return;
		row = ExecutorHub.table.convertRowIndexToModel(row);
		String label = (String) ExecutorHub.table.getModel().getValueAt(row, 1);
		File file = (File) ExecutorHub.table.getModel().getValueAt(row, 2);
		FrameInput in = new FrameInput(label, "rawLinearImage", false, file, 1, 1, 1, false, null, null, false, false,
				false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, null,
				null, false, false, false, 1, 1, null, false, ExecutorHub.importOptions, null, null, null, "getComposition",
				false, 0, ExecutorHub.frameType(label), false, null, false, null, null, false, 1, false, 1, false, 1);
		in.addPropertyChangeListener(e -> {
			if (e.getNewValue() == SwingWorker.StateValue.DONE && !in.hasFailed()) {
				ExecutorHub.stackMode = label;
				ExecutorHub.stackMethod = file.getName();
				ExecutorHub.frameCount = "";
				try {
					show((Object[]) in.get());
				} catch (Exception ex) {
					ErrorReporter.report(ex, "ImageProcessor");
				}
			}
		});
		ExecutorHub.executor.submit(in);
	}

	/***************************************************************************
	* show() : loads the image set for the preview and then fits it to the preview area
	***************************************************************************/
	public static void show(Object[] frame) {
		ImageProcessor p = new ImageProcessor(frame);
		current = p;
		BufferedImage image = (BufferedImage) frame[1];
		int type = image.getRaster().getDataBuffer().getDataType();
		int bits = type == DataBuffer.TYPE_BYTE ? 0 : type == DataBuffer.TYPE_USHORT ? 1 : type == DataBuffer.TYPE_SHORT ? 2
				: type == DataBuffer.TYPE_INT ? 3 : 4;
		// the whole factor that keeps the reduced image at least as large as the preview area
		int scale = Math.max(1, Math.min(image.getWidth() / Math.max(1, TalbeVik.inputPreview.getWidth()),
				image.getHeight() / Math.max(1, TalbeVik.inputPreview.getHeight())));
		statusText = "loading the preview of " + image.getWidth() + "x" + image.getHeight();
		SwingUtilities.invokeLater(new StatusTextUpdater(p));
		ImageLoader loader = new ImageLoader(p, image, scale, bits);
		loader.addPropertyChangeListener(e -> {
			if (e.getNewValue() == SwingWorker.StateValue.DONE) {
				new ResultStatusUpdater(p).run();
				// a new image wants its own black point when auto DDP is on
				StretchPreviewPanel.refreshNeeded = true;
				StretchPreviewPanel.refreshPreview(false);
			}
		});
		ExecutorHub.executor.submit(loader);
	}

	/***************************************************************************
	* resample() : fits the loaded image into the preview area and shows it
	***************************************************************************/
	void resample() {
		BufferedImage image = loadedImage;
		double s = Math.min(1.0, Math.min((double) this.inputWidth / resultWidth, (double) this.inputHeight / resultHeight));
		int w = Math.max(1, (int) (resultWidth * s)), h = Math.max(1, (int) (resultHeight * s));
		statusText = ExecutorHub.bitsLabel + ((this.resampleFactor > 1 || s < 1) ? " resampled to " + w + "x" + h : " shown at full size");
		ImageResampler resampler = new ImageResampler(this, image, w, h, true);
		resampler.addPropertyChangeListener(e -> {
			if (e.getNewValue() == SwingWorker.StateValue.DONE && this.resampledImage != null) {
				previewWidth = w;
				previewHeight = h;
				((JLabel) ExecutorHub.previewPanel).setIcon(new ImageIcon(this.resampledImage.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
				new PreviewSizeUpdater(this).run();
				PreviewHistogram.update(this.resampledImage);
			}
		});
		ExecutorHub.executor.submit(resampler);
	}

	/***************************************************************************
	* scaleImage() : the image reduced by a whole factor, each pixel the mean of
	* factor x factor pixels (nearest: the first of them)
	***************************************************************************/
	static BufferedImage scaleImage(ImageProcessor owner, BufferedImage image, int factor, int width, int height, boolean nearest) {
		Raster in = image.getRaster();
		int w = width / factor, h = height / factor, bands = in.getNumBands();
		BufferedImage out = new BufferedImage(image.getColorModel(), image.getRaster().createCompatibleWritableRaster(w, h),
				image.isAlphaPremultiplied(), null);
		double[] block = new double[factor * factor];
		for (int b = 0; b < bands; b++) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					double sum = 0;
					if (nearest) {
						sum = in.getSampleDouble(x * factor, y * factor, b);
					} else {
						in.getSamples(x * factor, y * factor, factor, factor, b, block);
						for (double v : block) sum += v;
						sum /= block.length;
					}
					out.getRaster().setSample(x, y, b, sum);
				}
			}
		}
		return out;
	}

	/***************************************************************************
	* toPreview() : the image as 8-bit RGB, stretched as the stretch controls set
	* and with the RGB multipliers
	***************************************************************************/
	static BufferedImage toPreview(BufferedImage image) {
		Raster in = image.getRaster();
		int w = in.getWidth(), h = in.getHeight(), bands = in.getNumBands();
		// the white level of the shown image set (slot 23, else the largest sample of its type)
		double range = StatsUtil.normalizationOf(current.frame);
		double[] m = { 1, 1, 1 };
		if (bands == 3) {
			m[0] = TalbeVik.rgbMultipliers.redSlider.getValue() / 1000.0;
			m[1] = TalbeVik.rgbMultipliers.greenSlider.getValue() / 1000.0;
			m[2] = TalbeVik.rgbMultipliers.blueSlider.getValue() / 1000.0;
		}
		StretchPreviewPanel.Controls c = StretchPreviewPanel.controls;
		boolean stretch = StretchPreviewPanel.ddpEnabled
				&& !"no stretch (data as is)".equals(StretchPreviewPanel.stretchCombo.getSelectedItem());
		double black = 0, white = range, knee = 0;
		double strength = 1, gamma = 1;
		if (stretch) {
			double[] bw = StretchPreviewPanel.blackAndWhite;
			if (StretchPreviewPanel.autoDdpEnabled && bw != null) {
				// black point sigmaLevel scales below the background, background at backgroundFraction of the output
				black = bw[0] - StretchPreviewPanel.sigmaLevel * bw[1];
				white = range * (1 - StretchPreviewPanel.clipFraction);
				double t = (bw[0] - black) / (white - black), f = StretchPreviewPanel.backgroundFraction;
				knee = t < f ? t * (1 - f) / (f - t) : 0;
			} else {
				black = c.shadowControl.getValue() / 1000.0 * range;
				white = c.highlightControl.getValue() / 1000.0 * range * (1 - c.clipControl.getValue() / 1000.0);
				knee = c.midtoneControl.getValue() / 1000.0;
			}
			strength = c.strengthControl.getValue() / 100.0;
			gamma = 100.0 / c.curveControl.getValue();
		}
		double saturation = !StretchPreviewPanel.saturationEnabled ? 1
				: 1 + (c.saturationControl.getValue() / 100.0 - 1) * c.saturationStrengthControl.getValue() / 100.0;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		double[] v = new double[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				for (int b = 0; b < 3; b++) {
					double t = Math.min(1, Math.max(0, (in.getSampleDouble(x, y, bands == 3 ? b : 0) * m[b] - black) / (white - black)));
					double s = knee > 0 ? t * (1 + knee) / (t + knee) : t;
					v[b] = strength * Math.pow(s, gamma) + (1 - strength) * t;
				}
				if (bands == 3 && saturation != 1) {
					double l = (v[0] + v[1] + v[2]) / 3;
					for (int b = 0; b < 3; b++) v[b] = Math.min(1, Math.max(0, l + (v[b] - l) * saturation));
				}
				out.setRGB(x, y, ((int) Math.round(v[0] * 255) << 16) | ((int) Math.round(v[1] * 255) << 8) | (int) Math.round(v[2] * 255));
			}
		}
		return out;
	}
}
