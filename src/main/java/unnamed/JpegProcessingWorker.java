/*
 * Turns a JPEG or other ImageIO-readable file into a processed image held in the shared results
 * array, reading header fields first and then decoding the pixels. A multi-band image, or any
 * image when CFA handling is off, goes through optional calibration and then either normalization
 * or background neutralization. A single-band image with CFA on is first expanded to three bands,
 * calibrated and normalized, then passed to hole filling and CFA image creation. Each heavy step
 * runs as a subtask on an ExecutorHub executor. The worker polls it, passes cancellation down to
 * it, and maps its progress into its own range.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

public class JpegProcessingWorker extends ImageProcessingTask {

	/**
	 * Forwards every setting unchanged to ImageProcessingTask; this class keeps no state of its
	 * own, so all fields read in processImage come from the superclass.
	 */
	public JpegProcessingWorker(File file, double redMultiplier, double greenMultiplier, double blueMultiplier,
			boolean isWBOn, String cfaPattern, String cfaMode, boolean isCFA, boolean applyBias, boolean applyDark,
			File biasFile, String biasFrameType, boolean applyFlat, File darkFile, String darkFrameType,
			boolean applyBadpixel, File flatFile, String flatFrameType, boolean applyPedestalRemoval, File badpixelFile,
			String badpixelFrameType, boolean isPedestalCurve, Object[][][] normInfoList, int normalizationMode,
			Object[] flatInfoList, String filterName, String normalizeMethod, boolean useBKGNeutralization,
			boolean applyGamma, boolean applyCST, double black, double white, String cstName, boolean isDemosaic,
			String luminanceCoefficients, String gammaName, String rbFactorName, String outputFormat, String chrominance,
			boolean pixelRange, double jpegQuality, String exifCopyright, boolean exifInfo, double[] meanInfo,
			boolean applyWavelet, double[][] waveletCoefficient, double[][] reductionMatrix,
			boolean applyReductionMatrix, double croppingFactor, boolean isVFilpping, double hueLevel, boolean isHFlipping, double intensity) {
		super(file, redMultiplier, greenMultiplier, blueMultiplier, isWBOn, cfaPattern, cfaMode, isCFA, applyBias, applyDark, biasFile,
				biasFrameType, applyFlat, darkFile, darkFrameType, applyBadpixel, flatFile, flatFrameType,
				applyPedestalRemoval, badpixelFile, badpixelFrameType, isPedestalCurve, normInfoList, normalizationMode,
				flatInfoList, filterName, normalizeMethod, useBKGNeutralization, applyGamma, applyCST, black, white,
				cstName, isDemosaic, luminanceCoefficients, gammaName, rbFactorName, outputFormat, chrominance,
				pixelRange, jpegQuality, exifCopyright, exifInfo, meanInfo, applyWavelet, waveletCoefficient,
				reductionMatrix, applyReductionMatrix, croppingFactor, isVFilpping, hueLevel, isHFlipping, intensity);

	}

	@Override
	public Object[] processImage() {

		// The header is read before any pixels are decoded, and its values go into fixed slots of
		// results; slots 18 and 17 are later cast to Double for the calibrator, so the reader must
		// put Double values there.
		setProgress(5);
		if(isCancelled()) return null;
		JpegHeaderReader jr = new JpegHeaderReader();
		jr.read(file, "JPEG image");
		results[0] = jr.getMetadata();
		results[2] = jr.getOrientation();
		results[17] = jr.getIso();
		results[18] = jr.getExposure();
		results[19] = jr.getModel();
		results[20] = jr.getExposureTime();
		results[21] = jr.getAppliedDimensions();
		results[22] = jr.getFilterPattern();
		// The reader is released and its reference dropped before decoding, so its resources are
		// not held during the long pixel work.
		jr.release();

		jr = null;

		try {
			// ImageIO.read returns null when no installed reader recognizes the file, and an
			// IOException is only printed; in both cases slot 1 is checked just below.
			results[1] = ImageIO.read(file);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		if (results[1] == null) {
			// Without a decoded image nothing further can run, so the worker cancels itself and
			// reports no result.
			cancel(true);
			return null;
		}

		// The band count picks the path: a three-band RGB JPEG takes the first branch even when
		// isCFA is set, and only a single-band image with isCFA set is treated as raw mosaic data.
		int bandCount = ((BufferedImage) results[1]).getRaster().getNumBands();
		double pixelCount = FrameAreaCalculator.calculate(results);
		results[23] = pixelCount;

		// The non-short-circuit | evaluates both operands; the result is the same as || here
		// because both are plain booleans.
		if (!isCFA | bandCount > 1) {
			int[] rectPoints = { 0, 0, 0, 0 };
			results[15] = rectPoints;
			

			
			// Any one enabled correction is enough to run the calibrator, which receives the whole
			// results array rather than a copy of the image.
			if (applyFlat | applyBias | applyBadpixel | applyDark | applyPedestalRemoval | applyNormalization
					| applyCropping) {

				LightFrameCalibrator frameCalibrator = new LightFrameCalibrator(results, biasFrameType, darkFrameType,
						flatFrameType, badpixelFrameType, biasFile, darkFile, flatFile, badpixelFile, isPedestalCurve,
						pedestalCurveSetting, cfaMode, (Double) results[18], (Double) results[17],
						pedestalSetting, applyPedestalRemoval, normalizationSetting, applyNormalization, croppingSetting,
						applyCropping, croppingFactor, 1.0);
				ExecutorHub.frameExecutor.submit(frameCalibrator);
				// Polls every 100 ms instead of blocking in get(), so a cancel of this worker is
				// noticed and passed to the subtask as an interrupt; an interrupt during sleep is
				// ignored and the loop simply checks again.
				while (!frameCalibrator.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
					if (isCancelled()) {
						frameCalibrator.cancel(true);
						return null;
					}
				}

				try {
					// get() is called only to surface a failure as ExecutionException; its return
					// value is not used, and the pedestal curve is copied to slot 42 only when it
					// was requested.
					frameCalibrator.get();
					if (isPedestalCurve) {
						results[42] = frameCalibrator.getPedestalCurve();
					}
				} catch (InterruptedException e) {
					// Every failure mode cancels this worker, so the isCancelled check that
					// follows turns any of them into a null result.
					cancel(true);
				} catch (ExecutionException e) {
					ErrorReporter.report(e, "LightFrameCalibration");
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}

				frameCalibrator = null;

				if (isCancelled()) {
					return null;
				}

			}

			if (isCancelled()) {
				return null;
			}
			setProgress(70);
			// Puts the all-zero rectangle back in slot 15 after calibration, replacing whatever
			// the calibrator may have stored there.
			results[15] = rectPoints;
			rectPoints = null;
			
			if (normInfoList != null) {
				// Only the first entry of normInfoList is used, and the normalizer hands back a
				// complete results array that replaces the current one.
				ImageNormalizer2 imgNormalizer = new ImageNormalizer2(results, (Object[][]) normInfoList[0], normalizationMode, normalizeMethod,
						useBKGNeutralization, false, null, null, 0, 0, 0.0);

				ExecutorHub.normalizeExecutor.submit(imgNormalizer);
				while (!imgNormalizer.isDone()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// Unlike the other loops, an interrupt here cancels the normalizer and
						// ends the worker at once.
						imgNormalizer.cancel(true);
						return null;
					}
					// Subtask progress is scaled into 70 to 87; with the normalizer at 50 this
					// gives 70 + 8.5 = 78.5, truncated to 78.
					setProgress((int) (70 + imgNormalizer.getProgress() * 0.17));

				}

				try {
					
					results = (Object[]) imgNormalizer.get();
					
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					ErrorReporter.report(e, "ImageNormalizer");
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}

				imgNormalizer = null;

				if (isCancelled()) {
					return null;
				}

			} else if (normInfoList == null & useBKGNeutralization) {

				// Background neutralization runs only when no normalization info was given; when
				// both are present, the normalizer receives the flag instead.
				BackgroundNeutralizer BKGNeutralization = new BackgroundNeutralizer(results);
				ExecutorHub.backgroundExecutor.submit(BKGNeutralization);
				while (!BKGNeutralization.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
					if (isCancelled()) {
						BKGNeutralization.cancel(true);
						return null;
					}
					setProgress((int) (70 + BKGNeutralization.getProgress() * 0.17));
				}

				try {
					results = (Object[]) BKGNeutralization.get();

				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					ErrorReporter.report(e, "BackgroundNeutralizerWorker");
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}

				BKGNeutralization = null;

				if (isCancelled()) {
					return null;
				}

			} // end of neutralize background

			if (isCancelled()) {
				return null;
			}
			setProgress(89);

		} else if (isCFA & bandCount == 1) {

			// RGGB is the default, so a cfaPattern outside the four known names is processed as
			// RGGB.
			String pattern = "RGGB";
			
			if (isCFA) {
				results[22] = "yes";
			}
			if (cfaPattern.equals("RGGB")) {
				pattern = "RGGB";
			} else if (cfaPattern.equals("GBRG")) {
				pattern = "GBRG";
			} else if (cfaPattern.equals("BGGR")) {
				pattern = "BGGR";
			} else if (cfaPattern.equals("GRBG")) {
				pattern = "GRBG";
			}

			int width = ((BufferedImage) results[1]).getWidth();
			int height = ((BufferedImage) results[1]).getHeight();
			int newWidth = width;
			int newHeight = height;
			int demosaicDepth = 0;

			if ((width & 1) != 0) {
				newWidth = newWidth - 1;
			}

			if ((height & 1) != 0) {
				newHeight = newHeight -1;
			}

			// Only the length of this array is used: 3 is passed to CfaHoleFixer as the channel
			// count.
			int[] colourMapping = {0, 1, 2};
			
			int colourChannelLen = colourMapping.length;

			WritableRaster newRaster = ((BufferedImage)results[1]).getRaster();
			// The converter works on the decoded image's own raster and returns a new three-band
			// raster that replaces it.
			MonochromeCfaConverter monochromeCfaConverter = new MonochromeCfaConverter(newRaster, pattern);
			ExecutorHub.monochromeExecutor.submit(monochromeCfaConverter);
			
			while (!monochromeCfaConverter.isDone()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
				}
				if (isCancelled()) {
					monochromeCfaConverter.cancel(true);
					return null;
				}
				
				// Maps subtask progress into 25 to 65; at 100 this gives 25 + 40 = 65, which
				// matches the setProgress(65) that follows.
				setProgress((int) (25 + monochromeCfaConverter.getProgress() * 0.4));
			}

			try {
				newRaster = (WritableRaster)monochromeCfaConverter.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ErrorReporter.report(e, "ConvertMonochromeCFAToThreeBandedRaster");
				cancel(true);
			} catch (CancellationException ce) {
				cancel(true);
			}

			monochromeCfaConverter = null;

			if (isCancelled()) {
				return null;
			}

			results[1] = null;
			
			// The old image is dropped before conversion, and the converted image is labelled
			// "RGB" in slot 3.
			results[1] = RasterConverter.convert(newRaster);
			
			results[3] = "RGB";
		
			if (isCancelled()) {
				return null;
			}
			setProgress(65);

			int[] rectCoordinates = { 0, 0, 0, 0 };
			results[15] = rectCoordinates;
			
			if (applyFlat | applyBias | applyBadpixel | applyDark | applyPedestalRemoval | applyNormalization
					| applyCropping) {

				LightFrameCalibrator frameCalibrator = new LightFrameCalibrator(results, biasFrameType, darkFrameType,
						flatFrameType, badpixelFrameType, biasFile, darkFile, flatFile, badpixelFile, isPedestalCurve,
						pedestalCurveSetting, cfaMode, (Double) results[18], (Double) results[17],
						pedestalSetting, applyPedestalRemoval, normalizationSetting, applyNormalization, croppingSetting,
						applyCropping, croppingFactor, 1.0);
				ExecutorHub.frameExecutor.submit(frameCalibrator);
				while (!frameCalibrator.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
					if (isCancelled()) {
						frameCalibrator.cancel(true);
						return null;
					}
				}

				try {
					frameCalibrator.get();
					if (isPedestalCurve) {
						results[42] = frameCalibrator.getPedestalCurve();
					}
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					ErrorReporter.report(e, "LightFrameCalibration");
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}

				frameCalibrator = null;

				if (isCancelled()) {
					return null;
				}

			}

			if (isCancelled()) {
				return null;
			}
			setProgress(74);
			
			results[15] = rectCoordinates;
			rectCoordinates = null;
			// Width and height are read from the image in slot 1 as it is after calibration,
			// replacing the dimensions stored from the header.
			int[] applieddimensionsInfo = {((BufferedImage) results[1]).getWidth(), ((BufferedImage) results[1]).getHeight()};
			results[21] = applieddimensionsInfo;
			if (normInfoList != null) {
				ImageNormalizer2 imgNormalizer = new ImageNormalizer2(results, (Object[][]) normInfoList[0], normalizationMode, normalizeMethod,
						useBKGNeutralization, false, null, null, 0, 0, 0.0);

				ExecutorHub.normalizeExecutor.submit(imgNormalizer);
				while (!imgNormalizer.isDone()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						imgNormalizer.cancel(true);
						return null;
					}
					// In this path normalization gets the narrower 74 to 85 range, because hole
					// filling and CFA image creation still follow.
					setProgress((int) (74 + imgNormalizer.getProgress() * 0.11));

				}

				try {
					results = (Object[]) imgNormalizer.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					ErrorReporter.report(e, "ImageNormalizer");
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}

				imgNormalizer = null;

				if (isCancelled()) {
					return null;
				}

			} else if (normInfoList == null & useBKGNeutralization) {

				BackgroundNeutralizer backGroundNeutralizer = new BackgroundNeutralizer(results);
				ExecutorHub.backgroundExecutor.submit(backGroundNeutralizer);
				while (!backGroundNeutralizer.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
					if (isCancelled()) {
						backGroundNeutralizer.cancel(true);
						return null;
					}
					setProgress((int) (74 + backGroundNeutralizer.getProgress() * 0.11));
				}

				try {
					results = (Object[]) backGroundNeutralizer.get();

				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					ErrorReporter.report(e, "BackgroundNeutralizerWorker");
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}

				backGroundNeutralizer = null;

				if (isCancelled()) {
					return null;
				}

			} // end of neutralize background

		

			// Hole filling runs on the normalized image with the same pattern used for expansion;
			// its progress fills 85 to 90.
			CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(pattern, (BufferedImage) results[1], colourChannelLen);
			ExecutorHub.cfaFixExecutor.submit(cfaHoleFixer);
			while (!cfaHoleFixer.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					cfaHoleFixer.cancel(true);
					return null;
				}
				setProgress((int) (85 + cfaHoleFixer.getProgress() * 0.05));
			}

			try {
				results[1] = cfaHoleFixer.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ErrorReporter.report(e, "CFAHoleFixxer");
				cancel(true);
			} catch (CancellationException ce) {
				cancel(true);
			}

			cfaHoleFixer = null;

			if (isCancelled()) {
				return null;
			}

			setProgress(90);
			// CFA image creation fills 90 to 98 (90 + 100 × 0.08), and the final step jumps to
			// 100.
			CfaImageCreator cfaImageCreator = new CfaImageCreator((BufferedImage) results[1]);
			ExecutorHub.cfaCreatorExecutor.submit(cfaImageCreator);
			while (!cfaImageCreator.isDone()) {

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					cfaImageCreator.cancel(true);
					return null;
				}
				setProgress((int) (90 + cfaImageCreator.getProgress() * 0.08));
			}

			try {
				results[1] = cfaImageCreator.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ErrorReporter.report(e, "CFAImageCreator");
				cancel(true);
			} catch (CancellationException ce) {
				cancel(true);
			}

			cfaImageCreator = null;

			if (isCancelled()) {
				return null;
			}

		}

		// The source file goes into slot 16 only when processing reaches the end; every early
		// return yields null instead.
		results[16] = file;
		setProgress(100);
		return results;
	}

	/**
	 * Delegates to processImage(), so processImage() can also be called directly.
	 */
	@Override
	public Object doInBackground() {
		return processImage();
	}
}
