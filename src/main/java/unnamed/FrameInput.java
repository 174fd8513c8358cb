package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.lang.reflect.Array;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import talbeVik.TalbeVik;

/**
 * Loads one frame into the frame record that the processing steps read. FITS and TIFF are read
 * here and calibrated by LightFrameCalibrator with the masters and corrections the arguments name;
 * a RAW light goes to LightFrameWorker, any other RAW frame to CalibrationFrameWorker and a
 * JPEG to JpegProcessingWorker, with arguments 4 to 56 as their arguments 1 to 53 (the loader's
 * callers give the demosaic algorithm before the CFA pattern, the workers take the pattern first).
 * <p>
 * Slots of the record: 0 tag and format, 1 BufferedImage, 2 orientation, 5 channel centre values
 * of a master flat, 15 margins {left, right, top, bottom}, 16 File, 17 ISO/gain, 18 exposure (s),
 * 19 camera, 20 time of exposure, 21 {width, height}, 22 CFA pattern or null, 23 white level,
 * 32/33 frames in a master dark/flat, 39-41 per channel median, standard deviation and dispersion
 * of a master, 48/49 pedestal (0.0). A failed load returns the record without an image;
 * hasFailed() tells it.
 */
public class FrameInput extends SwingWorker<Object, Void> {

	private final String name, tag, frameType, demosaicMode, cfaPattern;
	private final boolean forceCfa;
	private final File file;
	private boolean failed;
	private final Function<String, ImageProcessingTask> worker;
	private final Function<Object[], LightFrameCalibrator> calibrator;
	private final Function<Object[], SwingWorker<?, ?>> normalizer, projector, blender;

	public FrameInput(String name, String tag, boolean master, File file, double redMultiplier, double greenMultiplier,
			double blueMultiplier, boolean isWBOn, String demosaicMode, String cfaPattern, boolean forceCfa, boolean unused12,
			boolean useDark, File darkFile, String darkName, boolean useBadPixelMap, File badPixelFile, String badPixelName,
			boolean useBias, File biasFile, String biasName, boolean useFlat, File flatFile, String flatName,
			boolean unused25, Object[][][] normalizationTables, int referenceIndex, Object[] unused28, String statisticsMode,
			String normalizationMode, boolean neutralizeBackground, boolean unused32, boolean unused33, double scale, double dropletSize,
			String unused36, boolean unused37, String workingDir, String resamplingFilter, String kernel, String integrationMethod,
			String composition, boolean alignLights, double alignRadius, String frameType, boolean darkScaling,
			double[] pedestalCurve, boolean adaptivePedestal, double[][] unused49, double[][] unused50,
			boolean coldColumns, double coldColumnKappa, boolean hotColumns, double hotColumnKappa, boolean hotPixels,
			double hotPixelKappa) {
		this.name = name;
		this.tag = tag;
		this.file = file;
		this.frameType = frameType;
		this.demosaicMode = demosaicMode;
		this.cfaPattern = cfaPattern;
		this.forceCfa = forceCfa;
		this.worker = format -> format.equals("JPEG image") ? new JpegProcessingWorker(file, redMultiplier, greenMultiplier, blueMultiplier, isWBOn, cfaPattern, demosaicMode,
				forceCfa, unused12, useDark, darkFile, darkName, useBadPixelMap, badPixelFile, badPixelName, useBias, biasFile,
				biasName, useFlat, flatFile, flatName, unused25, normalizationTables, referenceIndex, unused28, statisticsMode,
				normalizationMode, neutralizeBackground, unused32, unused33, scale, dropletSize, unused36, unused37, workingDir, resamplingFilter, kernel,
				integrationMethod, composition, alignLights, alignRadius, frameType, darkScaling, pedestalCurve, adaptivePedestal,
				unused49, unused50, coldColumns, coldColumnKappa, hotColumns, hotColumnKappa, hotPixels, hotPixelKappa)
			: TalbeVik.frameTypes[0].equals(frameType) ? new LightFrameWorker(file, redMultiplier, greenMultiplier, blueMultiplier, isWBOn, cfaPattern, demosaicMode,
				forceCfa, unused12, useDark, darkFile, darkName, useBadPixelMap, badPixelFile, badPixelName, useBias, biasFile,
				biasName, useFlat, flatFile, flatName, unused25, normalizationTables, referenceIndex, unused28, statisticsMode,
				normalizationMode, neutralizeBackground, unused32, unused33, scale, dropletSize, unused36, unused37, workingDir, resamplingFilter, kernel,
				integrationMethod, composition, alignLights, alignRadius, frameType, darkScaling, pedestalCurve, adaptivePedestal,
				unused49, unused50, coldColumns, coldColumnKappa, hotColumns, hotColumnKappa, hotPixels, hotPixelKappa)
			: new CalibrationFrameWorker(file, redMultiplier, greenMultiplier, blueMultiplier, isWBOn, cfaPattern, demosaicMode,
				forceCfa, unused12, useDark, darkFile, darkName, useBadPixelMap, badPixelFile, badPixelName, useBias, biasFile,
				biasName, useFlat, flatFile, flatName, unused25, normalizationTables, referenceIndex, unused28, statisticsMode,
				normalizationMode, neutralizeBackground, unused32, unused33, scale, dropletSize, unused36, unused37, workingDir, resamplingFilter, kernel,
				integrationMethod, composition, alignLights, alignRadius, frameType, darkScaling, pedestalCurve, adaptivePedestal,
				unused49, unused50, coldColumns, coldColumnKappa, hotColumns, hotColumnKappa, hotPixels, hotPixelKappa);
		this.calibrator = !(useBias | useDark | useFlat | useBadPixelMap | coldColumns | hotColumns | hotPixels) ? null
			: frame -> new LightFrameCalibrator(frame, biasName, darkName, flatName, badPixelName, biasFile, darkFile, flatFile,
				badPixelFile, darkScaling, pedestalCurve, demosaicMode, (Double) frame[18], (Double) frame[17], adaptivePedestal,
				coldColumns, coldColumnKappa, hotColumns, hotColumnKappa, hotPixels, hotPixelKappa, 1.0);
		// a light for the integration: normalised with entry referenceIndex of the tables (a raw
		// light's worker does it itself), then, with alignLights, registered onto the reference
		// (drizzle unless the integration method is the regular one), and with alignRadius above 0
		// given the multi-band blending weights of that overlap (percent) in slot 10
		this.normalizer = normalizationTables == null ? null : frame -> new ImageNormalizer2(frame, (Object[][]) normalizationTables[0],
				referenceIndex, normalizationMode, neutralizeBackground, false, null, null, 0, 0, 0.0);
		this.projector = !alignLights ? null : frame -> new ProjectionTask(frame, new Object[][][] { Normalization.registration(file) }, 0,
				resamplingFilter, name, !TalbeVik.integrationMethods[0].equals(integrationMethod), scale, kernel, false, dropletSize, false,
				"rectilinearProjection", composition, false, 0, false, -1, TalbeVik.defaultMatrix, TalbeVik.defaultMatrix);
		this.blender = alignRadius > 0 ? frame -> new MultiBandBlender(frame, alignRadius) : null;
	}

	@Override
	protected Object doInBackground() {
		Object[] frame = new Object[50];
		frame[2] = 1;
		frame[15] = new int[4];
		frame[16] = this.file;
		frame[48] = 0.0;
		frame[49] = 0.0;
		String format = FileTypes.describeFile(this.file);
		try {
			if (format.equals("FITS image")) {
				readFits(frame);
			} else if (format.equals("TIFF image")) {
				BufferedImage image = ImageIO.read(this.file);
				if (image == null) throw new java.io.IOException("no reader for " + this.file);
				frame[1] = image;
				frame[0] = this.tag + " " + format;
				frame[17] = 0.0;
				frame[18] = 0.0;
				TiffMetadata tiff = new TiffMetadata();
				tiff.load(this.file);
				if (tiff.isValid()) frame[18] = tiff.getExposureTime();
				tiff.clear();
				frame[21] = new int[] {image.getWidth(), image.getHeight()};
				frame[23] = image.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE ? 255.0 : 65535.0;
			} else if (format.equals("unsupported image")) {
				throw new java.io.IOException(format + ": no reader for this file");
			} else {
				ImageProcessingTask task = this.worker.apply(format);
				Object[] result = (Object[]) await(task);
				if (result == null) throw new java.io.IOException(format + ": " + task.getClass().getSimpleName() + " gave no frame");
				System.arraycopy(result, 0, frame, 0, Math.min(result.length, frame.length));
			}
			if (this.calibrator != null && (format.equals("FITS image") || format.equals("TIFF image"))) {
				LightFrameCalibrator task = this.calibrator.apply(frame);
				await(task);
				frame[42] = task.getPedestalCurve();
			}
			// a CFA light for the steps after calibration ("linearImage") is debayered with the demosaic
			// algorithm; the pattern box's first entry takes the frame's pattern (RGGB when it has none)
			if ("linearImage".equals(this.tag) && (frame[22] != null || this.forceCfa) && ((BufferedImage) frame[1]).getRaster().getNumBands() == 1) {
				String pattern = this.cfaPattern != null && !TalbeVik.cfaPatterns[0].equals(this.cfaPattern) ? this.cfaPattern
						: frame[22] != null ? (String) frame[22] : TalbeVik.cfaPatterns[1];
				WritableRaster rgb = (WritableRaster) await(new DemosaicTask(((BufferedImage) frame[1]).getRaster(), this.demosaicMode, pattern, true));
				frame[1] = RasterConverter.toImage(rgb);
			}
			if (this.normalizer != null && (format.equals("FITS image") || format.equals("TIFF image")))
				frame = (Object[]) await(this.normalizer.apply(frame));
			if (this.projector != null) frame = (Object[]) await(this.projector.apply(frame));
			if (this.blender != null) frame[10] = await(this.blender.apply(frame));
		} catch (Exception e) {
			this.failed = true;
			talbeVik.ConsoleWindow.writeLine("GeneralImageLoader: " + this.name + ": " + e.getMessage());
		}
		return frame;
	}

	/** Runs the task on the shared pool (nested waits would starve SwingWorker's own) and returns its result. */
	private Object await(SwingWorker<?, ?> task) throws Exception {
		ExecutorHub.executor.submit(task);
		while (!task.isDone()) {
			Thread.sleep(100);
			if (isCancelled()) task.cancel(true);
		}
		return task.get();
	}

	/** Reads the primary image; 16-bit integers become TYPE_USHORT, floats TYPE_FLOAT, 8-bit TYPE_BYTE. */
	private void readFits(Object[] frame) throws Exception {
		try (Fits fits = new Fits(this.file)) {
			BasicHDU<?> hdu = fits.readHDU();
			Header h = hdu.getHeader();
			int bitpix = h.getIntValue("BITPIX");
			int width = h.getIntValue("NAXIS1"), height = h.getIntValue("NAXIS2");
			int bands = h.getIntValue("NAXIS") > 2 && h.getIntValue("NAXIS3") == 3 ? 3 : 1;
			double zero = h.getDoubleValue("BZERO", 0.0), scale = h.getDoubleValue("BSCALE", 1.0);
			Object kernel = hdu.getKernel();
			int dataType = bitpix == 8 && zero == 0.0 && scale == 1.0 ? DataBuffer.TYPE_BYTE
					: bitpix == 16 && scale == 1.0 && (zero == 32768.0 || zero == 0.0) ? DataBuffer.TYPE_USHORT
					: DataBuffer.TYPE_FLOAT;
			ColorSpace space = ColorSpace.getInstance(bands == 3 ? ColorSpace.CS_sRGB : ColorSpace.CS_GRAY);
			ComponentColorModel model = new ComponentColorModel(space, false, false, Transparency.OPAQUE, dataType);
			WritableRaster raster = model.createCompatibleWritableRaster(width, height);
			double max = 0.0;
			for (int b = 0; b < bands; b++) {
				Object plane = ((Object[]) kernel)[0] instanceof Object[] ? ((Object[]) kernel)[b] : kernel;
				for (int y = 0; y < height; y++) {
					Object row = ((Object[]) plane)[y];
					for (int x = 0; x < width; x++) {
						double v = zero + scale * (bitpix == 8 ? ((byte[]) row)[x] & 0xFF : Array.getDouble(row, x));
						raster.setSample(x, y, b, dataType == DataBuffer.TYPE_FLOAT ? v : Math.max(0.0, Math.min(65535.0, Math.rint(v))));
						max = Math.max(max, v);
					}
				}
			}
			frame[1] = new BufferedImage(model, raster, false, null);
			frame[0] = this.tag + " FITS image";
			frame[17] = h.getDoubleValue("GAIN", h.getDoubleValue("ISOSPEED", 0.0));
			frame[18] = h.getDoubleValue("EXPTIME", h.getDoubleValue("EXPOSURE", 0.0));
			frame[19] = h.getStringValue("INSTRUME");
			frame[20] = h.getStringValue("DATE-OBS");
			frame[21] = new int[] {width, height};
			String pattern = h.getStringValue("BAYERPAT");
			if (pattern != null && bands == 1) frame[22] = pattern.trim().toUpperCase();
			frame[23] = dataType == DataBuffer.TYPE_BYTE ? 255.0 : dataType == DataBuffer.TYPE_USHORT || max > 1.0 ? 65535.0 : 1.0;
			if (h.containsKey("CHLOC1")) frame[5] = keys(h, "CHLOC");
			if (h.containsKey("MEDIAN1")) {
				frame[39] = keys(h, "MEDIAN");
				frame[40] = keys(h, "STDEV");
				frame[41] = keys(h, "DISP");
			}
			if (h.containsKey("NCOMBINE")) {
				Integer count = h.getIntValue("NCOMBINE");
				if (TalbeVik.frameTypes[7].equals(this.frameType)) frame[33] = count;
				else frame[32] = count;
			}
		}
	}

	/** key1, key2, ... as far as the header has them: one per channel, four for a CFA master. */
	private static double[] keys(Header h, String key) {
		int n = 0;
		while (h.containsKey(key + (n + 1))) n++;
		double[] values = new double[n];
		for (int i = 0; i < n; i++) values[i] = h.getDoubleValue(key + (i + 1), 0.0);
		return values;
	}

	public File getFile() {
		return this.file;
	}

	public boolean hasFailed() {
		return this.failed;
	}

	public boolean isSuccessful() {
		return !this.failed;
	}
}
