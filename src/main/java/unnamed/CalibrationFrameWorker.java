/*
 * Reads one raw frame and runs it through a calibration-frame pipeline, filling the shared results
 * array slot by slot. processImage drives a LibRawConverter through opening, metadata reading,
 * normalization and black subtraction, then passes the image to four helpers in turn: a
 * LightFrameCalibrator, an ImageNormalizer2 or BackgroundNeutralizer, a ConverterCfaHoleFixWorker
 * and a CfaImageCreator. The calibrator and the normalizer or neutralizer step only run when their
 * settings call for them. Each helper runs off this thread while it polls, forwards progress and
 * watches for cancellation. Every step is followed by an isCancelled check, and most helper
 * failures call cancel(true), so callers get either the filled array or null.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import fenviVex.ConverterCfaHoleFixWorker;
import fenviVex.LibRawConverter;

public class CalibrationFrameWorker extends ImageProcessingTask{

	/**
	 * Forwards every argument unchanged and in the same order to ImageProcessingTask; this worker
	 * keeps no state of its own, so a new setting must be added here and in the super call at the
	 * matching position.
	 */
	public CalibrationFrameWorker(File file, double wbRed, double wbGreen,
			double wbBlue, boolean autoWhitebalance, String pixelSource, String fileName,
			boolean subtractBias, boolean subtractDark, boolean applyFlats,
			File biasFile, String biasFileName, boolean applyPedestal,
			File darkFile, String darkFileName, boolean applyBadPixelMap,
			File badPixelMapFile, String badPixelMapFileName,
			boolean applyCfaCorrection, File flatFile, String flatFileName,
			boolean doCropping,
			Object[][][] normalizationTables, int backgroundNeutralization,
			Object[] ppOptionsArraySend, String processingMode, String saturationSL,
			boolean iccProfileCheckBox, boolean doSubframeAlign, boolean doDebayer, double lightSkyLevel,
			double redScalingFactor, String starTrimmingMode, boolean isMosaic,
			String fileName2, String fileName3, String fileName4, String fileName5, String fileName6,
			boolean doSubframeAlignLights, double alignRadius,
			String outputFormat, boolean debayerOnly, double[] normalizationParams,
			boolean normalize, double[][] selectedCameraProfileMatirx, double[][] referenceTable,
			boolean useProfileAsIs, double platformPedestal, boolean cropCheck, double cropFactor, boolean meanCheck, double premul) {
		super(file, wbRed, wbGreen, wbBlue, autoWhitebalance, pixelSource, fileName,
				subtractBias, subtractDark, applyFlats, biasFile, biasFileName, applyPedestal,
				darkFile, darkFileName, applyBadPixelMap, badPixelMapFile,
				badPixelMapFileName, applyCfaCorrection, flatFile, flatFileName,
				doCropping, normalizationTables,
				backgroundNeutralization, ppOptionsArraySend, processingMode, saturationSL,
				iccProfileCheckBox, doSubframeAlign, doDebayer, lightSkyLevel,
				redScalingFactor, starTrimmingMode, isMosaic, fileName2, fileName3, fileName4, fileName5, fileName6,
				doSubframeAlignLights, alignRadius,
				outputFormat, debayerOnly, normalizationParams,
				normalize, selectedCameraProfileMatirx, referenceTable,
				useProfileAsIs, platformPedestal, cropCheck, cropFactor, meanCheck, premul);
	}

	@Override
	public Object[] processImage() {
		// A task cancelled before it starts returns null without touching the file; the
		// isCancelled checks between later steps do the same, so a null result means the run was
		// cancelled or a step failed.
		if (isCancelled())
			return null;

		/****
		 * Step 1: Reading Pixel Data
		 */

		results[2] = 1;
		setProgress(1);
		LibRawConverter converter = new LibRawConverter();
		// If the file cannot be set, the error is reported and the task cancels itself, so no
		// partly filled array is ever returned.
		try {
			converter.setFile(this.file);
		} catch (IOException e1) {
			ErrorReporter.report(e1, "LibRawConverter");
			cancel(true);
			return null;
		}
		if (isCancelled())
			return null;

		setProgress(5);
		this.results[0] = converter.readMetadata();
		
		if (isCancelled())
			return null;
		
		setProgress(10);
		converter.isOpened();
		// Slots 17 and 18 are cast to Double when the calibrator is built, so getIso and
		// getExposure must have stored Double values by then.
		converter.configure(false, false);
		this.results[17] = converter.getIso();
		this.results[18] = converter.getExposure();
		this.results[19] = converter.getModel();
		this.results[20] = converter.getExposureTime();
		this.results[21] = converter.getAppliedDimensions();
		this.results[22] = converter.getFilterPattern();
		if (isCancelled())
			return null;
		
		setProgress(13);
		this.results[3] = converter.getColorSpaceName();

		if (isCancelled())
			return null;
		
		setProgress(15);
		// Replaces the placeholder 1 written to slot 2 at the start with the frame's real
		// orientation.
		this.results[2] = converter.getOrientation();

		if (isCancelled())
			return null;

		converter.loadPixels(this.pixelSource, false, false);

		converter.release();

		if (isCancelled())
			return null;

		setProgress(45);
		// Calibration frames get normalization and black subtraction here, with no white-balance
		// multipliers applied beforehand.
		converter.applyNormalization();
		this.results[4] = converter.getNormalizationParams();
		
		if (isCancelled())
			return null;
		
		setProgress(52);
		converter.subtractBlack();
		
		if (isCancelled())
			return null;
		
		setProgress(58);
		// Slot 23 holds power(2, 16) minus one, which is 65535 for an ordinary power, the top of a
		// 16-bit sample range.
		this.results[23] = MathUtil.power(2.0, 16.0) - 1.0;
		
		// The non-short-circuit | evaluates every flag, and the calibrator runs when any one of
		// them is set; slot 15 (crop region) and slot 1 (image) are filled first because the
		// calibrator receives this same results array.
		if (this.subtractBias | this.subtractDark | this.applyFlats
				| this.applyPedestal | applyBadPixelMap | this.doCropping
				| this.iccProfileCheckBox) {
			this.results[15] = converter.getCropRegion(this.processingMode, false);
			converter.createImageFromRaster();
			this.results[1] = converter.getImage();
			
			// The final argument is fixed at 1.0 here, while the light-frame worker passes its
			// first normalization factor instead.
			LightFrameCalibrator calibrator = new LightFrameCalibrator(results, 
					this.darkFileName,
					this.badPixelMapFileName,
					this.channelSamples,
					this.kernelWeights, this.biasFile,
					this.darkFile, this.lastFlatFile,
					this.bandOffsets,
					this.doSubframeAlign, pixelCount,
					this.processingMode, (Double) this.results[18],
					(Double) this.results[17],
					this.correctionSettings,
					applyBadPixelMap,
					this.lightHeight,
					this.doCropping,
					this.normalizationFactor,
					this.iccProfileCheckBox,
					this.flatScale, 1.0);
			ExecutorHub.calibrationExecutor.submit(calibrator);

			// Polls every 100 ms. Interrupts of the sleep are ignored, so only a cancel of this
			// task ends the wait early, and that also cancels the calibrator.
			while (!calibrator.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (isCancelled()) {
					calibrator.cancel(true);
					calibrator = null;
					return null;
				}
			}

			try {
				// get rethrows any failure from the calibrator; every failure path cancels this
				// task so the check below returns null.
				calibrator.get();
				if (this.doSubframeAlign) {
					this.results[42] = calibrator.getPedestalCurve();
				}
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ErrorReporter.report(e, "LightFrameCalibration");
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			calibrator = null;
			if (isCancelled())
				return null;
			// Returns whatever image the calibration left in slot 1 to the converter, so the
			// rebuilt image and crop region below come from the calibrated data.
			converter.setImage((BufferedImage) this.results[1]);
		}
		
		if (isCancelled())
			return null;
		
		setProgress(75);
		converter.createImageFromRaster();
		
		if (isCancelled())
			return null;
		
		setProgress(77);
		// The crop region is computed again because the image may have changed during calibration.
		this.results[15] = converter.getCropRegion(this.processingMode, false);
		
		if (isCancelled())
			return null;
		
		setProgress(80);
		this.results[1] = converter.getImage();

		/**
		 * Image Normalization
		 */

		/* Perform Image Normalization here, if needed */

		if (this.normalizationTables != null) {
			// Only the first table set is used. The normalizer returns a whole new results array
			// that replaces this one, and its progress maps onto 80 to 86 if it runs 0 to 100 (50
			// gives 50 × 0.06 + 80 = 83).
			ImageNormalizer2 normalizer = new ImageNormalizer2(
					this.results, (Object[][]) this.normalizationTables[0],
					this.ppOptionsArray, this.normalizationLabel,
					this.backgroundNeutralization, false, null,
					null, 0, 0, 0.0);
			ExecutorHub.normalizerExecutor.submit(normalizer);

			// An interrupt during this wait cancels the normalizer and ends the run with null
			// right away.
			while (!normalizer.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					normalizer.cancel(true);
					normalizer = null;
					return null;
				}
				setProgress((int)(normalizer.getProgress() * 0.06 + 80));
			}
			try {
				this.results = (Object[]) normalizer.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ErrorReporter.report(e, "ImageNormalizer");
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			normalizer = null;
			if (isCancelled())
				return null;
		} else if (this.normalizationTables == null
				& this.backgroundNeutralization) {

			/**
			 * Background neutralization
			 */

			BackgroundNeutralizer echo = new BackgroundNeutralizer(this.results);
			// Background neutralization runs only when no normalization tables were given; it also
			// returns the full results array and reports in the same 80 to 86 band.
			ExecutorHub.backgroundExecutor.submit(echo);

			while (!echo.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
				if (isCancelled()) {
					echo.cancel(true);
					echo = null;
					return null;
				}
				setProgress((int)(echo.getProgress() * 0.06 + 80));
			}

			try {
				this.results = (Object[]) echo.get();

			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ErrorReporter.report(e, "BackgroundNeutralizerWorker");
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			echo = null;
			if (isCancelled())
				return null;
		}
		if (isCancelled())
			return null;

		setProgress(87);
		// Hole fixing runs for every calibration frame and is started with its own execute call
		// rather than a hub executor; its progress maps onto 86 to 94 and its image replaces slot
		// 1.
		ConverterCfaHoleFixWorker holeFixer = new ConverterCfaHoleFixWorker(converter, 
				(BufferedImage) this.results[1]);
		holeFixer.execute();
		while (!holeFixer.isDone()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				holeFixer.cancel(true);
				holeFixer = null;
				return null;
			}
			setProgress((int)(holeFixer.getProgress() * 0.08 + 86));
		}
		try {
			this.results[1] = holeFixer.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			ErrorReporter.report(e, "CFAHoleFixxerStarter");
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		holeFixer = null;
		if (isCancelled())
			return null;

		setProgress(94);
		/*
		 * Create CFA Image
		 */
		CfaImageCreator cfaImageCreator = new CfaImageCreator(
				(BufferedImage) this.results[1]);

		// The CFA image step reports in the 94 to 98 band, and its output becomes the final image
		// in slot 1.
		ExecutorHub.cfaImageExecutor.submit(cfaImageCreator);

		while (!cfaImageCreator.isDone()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				cfaImageCreator.cancel(true);
				cfaImageCreator = null;
				return null;
			}
			setProgress((int)(cfaImageCreator.getProgress() * 0.04 + 94));
		}

		try {
			this.results[1] = cfaImageCreator.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			ErrorReporter.report(e, "CFAImageCreator");
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		cfaImageCreator = null;
		if (isCancelled())
			return null;

		// The converter is logged and cleared only after the last step that uses it; a failure
		// while clearing is ignored because the results are already complete.
		converter.logDetails();
		try {
			converter.clear();
		} catch (IOException e) {
		}
		converter = null;

		// Slot 16 records the source file only on the success path, just before full progress and
		// the return.
		this.results[16] = this.file;
		setProgress(100);
		return this.results;
	}

	@Override
	public Object doInBackground() {
		// Runs the whole pipeline on the calling thread and returns the results array, or null
		// when cancelled.
		return processImage();
	}
}
