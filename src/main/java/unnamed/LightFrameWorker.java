/*
 * Reads one raw light frame and carries it further than the calibration path: white balance,
 * demosaicing, per-mode channel selection, CFA handling and optional subframe alignment, with
 * every output written into the shared results array. processImage drives a LibRawConverter
 * through opening, metadata, white-balance multipliers, normalization, black subtraction and
 * optional LightFrameCalibrator calibration. It then applies white-balance correction, a
 * DemosaicTask and a color-matrix update before choosing channels by processingMode. After
 * optional normalization or background neutralization, mode-dependent hole fixing and CFA image
 * creation run, the converter is cleared, and an AlignAndResampleTask may resample the frame. Each
 * helper runs off this thread while it polls, and a cancel seen at any check, or a helper failure
 * that cancels the task, makes the method return null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import fenviVex.ConverterCfaHoleFixWorker;
import fenviVex.LibRawConverter;

public class LightFrameWorker extends ImageProcessingTask {

	/**
	 * Forwards every argument unchanged and in the same order to ImageProcessingTask, so any new
	 * setting has to be placed at the matching position in the super call.
	 */
	public LightFrameWorker(File file, double wbRed, double wbGreen,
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
				redScalingFactor, starTrimmingMode, isMosaic, fileName2, fileName3, fileName4, 
				fileName5, fileName6, doSubframeAlignLights, alignRadius,
				outputFormat, debayerOnly, normalizationParams,
				normalize, selectedCameraProfileMatirx, referenceTable,
				useProfileAsIs, platformPedestal, cropCheck, cropFactor, meanCheck, premul);
	}

	@Override
	public Object[] processImage() {
		if (isCancelled())
			return null;

		/****
		 * Step 1: Reading Pixel Data
		 */
		results[2] = 1;
		setProgress(1);
		LibRawConverter converter = new LibRawConverter();
		try {
			// If the file cannot be set, the task cancels itself without calling ErrorReporter,
			// unlike the calibration worker, and returns null.
			converter.setFile(this.file);
		} catch (IOException e1) {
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
		// configure here gets true as its second flag, and loadPixels below gets true as its last
		// one, where the calibration worker passes false to both.
		converter.configure(false, true);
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
		this.results[2] = converter.getOrientation();

		if (isCancelled())
			return null;

		converter.loadPixels(this.pixelSource, false, true);

		converter.release();

		if (isCancelled())
			return null;
		
		setProgress(30);
		// White-balance multipliers are applied before normalization and black subtraction; the
		// calibration worker skips this step completely.
		converter.applyWhiteBalanceMultipliers(this.wbRed, this.wbGreen,
				this.wbBlue, this.autoWhitebalance);

		/* Normalize */
		if (isCancelled())
			return null;
		
		setProgress(35);
		converter.applyNormalization();
		// Kept in a local array because its first factor is handed to the calibrator below and
		// then reset to 1.0 after white-balance correction.
		double[] normalization = converter.getNormalizationParams();
		this.results[4] = normalization;
		
		if (isCancelled())
			return null;
		
		setProgress(40);
		converter.subtractBlack();
		
		if (isCancelled())
			return null;
		
		setProgress(45);
		// Slot 23 holds power(2, 16) minus one, which is 65535 for an ordinary power.
		this.results[23] = MathUtil.power(2.0, 16.0) - 1.0;
		// The non-short-circuit | evaluates every flag, and calibration runs if any one is set;
		// slots 15 and 1 are filled first because the calibrator receives the same results array.
		if (this.subtractBias | this.subtractDark | this.applyFlats
				| this.applyPedestal | applyBadPixelMap | this.doCropping
				| this.iccProfileCheckBox) {
			this.results[15] = converter.getCropRegion(this.processingMode, false);
			converter.createImageFromRaster();
			this.results[1] = converter.getImage();
			
			// Same calibration as for calibration frames, except the last argument is the frame's
			// first normalization factor instead of 1.0.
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
					this.flatScale, normalization[0]);
			ExecutorHub.calibrationExecutor.submit(calibrator);

			// Interrupts of the sleep are ignored; only a cancel of this task stops the wait, and
			// it cancels the calibrator as well.
			while(!calibrator.isDone()) {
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
				// get rethrows any failure from the calibrator. Slot 42 gets the pedestal curve only when
				// the dark is scaled (doSubframeAlign carries that setting, see ImageProcessingTask).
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
			// The image left in slot 1 after calibration goes back into the converter, so white
			// balance and demosaicing work on the calibrated data.
			converter.setImage((BufferedImage) this.results[1]);
		}
		
		if (isCancelled())
			return null;
		
		setProgress(55);
		// noDebayer depends only on whether bias or dark subtraction was requested, not on whether
		// the calibrator actually ran; slot 49 is passed as a Double to the correction.
		boolean noDebayer = false;
		if (this.subtractBias || this.subtractDark) {
			noDebayer = true;
		}
		converter.applyWhiteBalanceCorrection(noDebayer, (Double) this.results[49], this.autoWhitebalance);
		// The first factor is reset after use, so slot 4 ends with 1.0 there. For example, params
		// that read {4.0, …} give the calibrator 4.0, and slot 4 then reads {1.0, …}.
		normalization[0] = 1.0;
		this.results[4] = normalization;
		if (isCancelled())
			return null;
		
		setProgress(60);
		// Demosaics the converter's current raster using the processing mode and the filter name;
		// the result is read back as a WritableRaster.
		DemosaicTask demosaicTask = new DemosaicTask(converter.getRaster(), this.processingMode, converter.getFilterName(), false);
		ExecutorHub.demosaicExecutor.submit(demosaicTask);

		while (!demosaicTask.isDone()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
			if (isCancelled()) {
				demosaicTask.cancel(true);
				demosaicTask = null;
				return null;
			}
		}
		WritableRaster raster = null;
		try {
			raster = demosaicTask.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			ErrorReporter.report(e, "DemosaicRaster");
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		demosaicTask = null;
		if (isCancelled())
			return null;
		
		// raster stays null when get fails, but every failure path cancels the task, so the checks
		// above return before setRaster could receive null.
		converter.setRaster(raster);

		if (isCancelled())
			return null;
		
		if (isCancelled())
			return null;
		setProgress(65);
		// The color matrix is updated only after the demosaiced raster is in place, and the image
		// is then rebuilt from that raster.
		converter.updateColorMatrix();

		if (isCancelled())
			return null;
		
		setProgress(66);
		converter.createImageFromRaster();
		
		if (isCancelled())
			return null;
		
		setProgress(68);
		// This crop call passes true, while the call made before calibration passes false.
		this.results[15] = converter.getCropRegion(this.processingMode, true);
		
		if (isCancelled())
			return null;
		
		setProgress(69);
		this.results[1] = converter.getImage();

		/**
		 * Channel Pre-Processing
		 */

		if (this.processingMode.equals(TalbeVik.processingModes[5])
				| this.processingMode.equals(TalbeVik.processingModes[7])
				| this.processingMode.equals(TalbeVik.processingModes[9])) {
			// Modes 5, 7, 9 and 12 keep channel 0, mode 6 keeps channel 2, modes 8 and 13 keep
			// channels 1 and 2, and mode 11 passes no channel list; any other mode skips this
			// step. Each call returns the array that replaces results.
			this.results = ImageBuilder.selectChannels(this.results, 0);
		} else if (this.processingMode.equals(TalbeVik.processingModes[6])) {
			this.results = ImageBuilder.selectChannels(this.results, 2);
		} else if (this.processingMode.equals(TalbeVik.processingModes[8])) {
			this.results = ImageBuilder.selectChannels(this.results, 1, 2);
		} else if (this.processingMode.equals(TalbeVik.processingModes[11])) {
			this.results = ImageBuilder.selectChannels(this.results);
		} else if (this.processingMode.equals(TalbeVik.processingModes[12])) {
			this.results = ImageBuilder.selectChannels(this.results, 0);
		} else if (this.processingMode.equals(TalbeVik.processingModes[13])) {
			this.results = ImageBuilder.selectChannels(this.results, 1, 2);
		}

		/**
		 * Image Normalization
		 */

		/* Perform Image Normalization here, if needed */

		if (this.normalizationTables != null) {
			// Only the first table set is used, and the returned array replaces results. Progress
			// maps onto 69 to 71 if the normalizer reports 0 to 100 (50 gives 50 × 0.02 + 69 =
			// 70).
			ImageNormalizer2 normalizer = new ImageNormalizer2(
					this.results, (Object[][]) this.normalizationTables[0],
					this.ppOptionsArray, this.normalizationLabel,
					this.backgroundNeutralization, false, null,
					null, 0, 0, 0.0);
			ExecutorHub.normalizerExecutor.submit(normalizer);

			while (!normalizer.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt during this wait cancels the normalizer and ends the run with
					// null immediately.
					normalizer.cancel(true);
					normalizer = null;
					return null;
				}
				setProgress((int)(normalizer.getProgress() * 0.02 + 69));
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
			// Background neutralization runs only when no normalization tables were given; it
			// returns the full array and reports in the same 69 to 71 band.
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
				setProgress((int)(echo.getProgress() * 0.02 + 69));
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

		setProgress(71);
		/*
		 * CFA Processing
		 */

		if (this.processingMode.equals(TalbeVik.processingModes[0])) {
			
			// CFA processing applies only to processingModes[0]. The hole fixer is started with
			// its own execute call, reports in 71 to 72, and its output replaces slot 1.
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
				setProgress((int)(holeFixer.getProgress() * 0.01 + 71));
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

			setProgress(72);
			/*
			 * Create CFA Image
			 */
			if (!this.debayerOnly) {
				// Skipped when debayerOnly is set, which leaves the hole-fixed image in slot 1;
				// otherwise the created CFA image replaces it while progress moves through 72 to
				// 73.
				CfaImageCreator cfaImageCreator = new CfaImageCreator(
						(BufferedImage) this.results[1]);

				ExecutorHub.cfaImageExecutor.submit(cfaImageCreator);

				while (!cfaImageCreator.isDone()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						cfaImageCreator.cancel(true);
						cfaImageCreator = null;
						return null;
					}
					setProgress((int)(cfaImageCreator.getProgress() * 0.01 + 72));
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
			}
		}

		/*
		 * Bayer drizzle demosaic modes
		 */

		if (this.processingMode
				.equals("haSIINIIBayerDrizzleDemosaicString")) {

			// The four drizzle modes below are matched by literal strings rather than the
			// processingModes table. Each one runs the hole fixer on holeFixExecutor, reports in
			// 70 to 72 and then selects channels; this mode keeps channel 0.
			ConverterCfaHoleFixWorker holeFixer =
					new ConverterCfaHoleFixWorker(converter, 
							(BufferedImage) this.results[1]);

			ExecutorHub.holeFixExecutor.submit(holeFixer);
			while (!holeFixer.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					holeFixer.cancel(true);
					holeFixer = null;
					return null;
				}
				setProgress((int)(holeFixer.getProgress() * 0.02 + 70));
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
			this.results = ImageBuilder.selectChannels(this.results, 0);
		}

		if (this.processingMode
				.equals("OIIIBayerDrizzleDemosaicString")) {

			// Same hole-fix sequence as the previous mode, but this one finishes by keeping
			// channels 1 and 2.
			ConverterCfaHoleFixWorker holeFixer = 
					new ConverterCfaHoleFixWorker(converter, 
							(BufferedImage) this.results[1]);
			ExecutorHub.holeFixExecutor.submit(holeFixer);
			while (!holeFixer.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					holeFixer.cancel(true);
					holeFixer = null;
					return null;
				}
				setProgress((int)(holeFixer.getProgress() * 0.02 + 70));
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
			this.results = ImageBuilder.selectChannels(this.results, 1, 2);

		}

		if (this.processingMode
				.equals("hBetaBayerDrizzleDemosaicString")) {

			// Same hole-fix sequence again; this mode keeps only channel 2.
			ConverterCfaHoleFixWorker holeFixer =
					new ConverterCfaHoleFixWorker(converter, 
							(BufferedImage) this.results[1]);
			ExecutorHub.holeFixExecutor.submit(holeFixer);
			while (!holeFixer.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					holeFixer.cancel(true);
					holeFixer = null;
					return null;
				}
				setProgress((int)(holeFixer.getProgress() * 0.02 + 70));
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
			this.results = ImageBuilder.selectChannels(this.results, 2);
		}

		if (this.processingMode
				.equals("dualHaOIIIBayerDrizzleDemosaicString")) {

			// Same hole-fix sequence; this mode calls selectChannels with no channel list.
			ConverterCfaHoleFixWorker holeFixer =
					new ConverterCfaHoleFixWorker(converter, 
							(BufferedImage) this.results[1]);

			ExecutorHub.holeFixExecutor.submit(holeFixer);
			while (!holeFixer.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					holeFixer.cancel(true);
					holeFixer = null;
					return null;
				}
				setProgress((int)(holeFixer.getProgress() * 0.02 + 70));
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

			this.results = ImageBuilder.selectChannels(this.results);
		}

		if (isCancelled())
			return null;

		setProgress(73);

		// The converter is logged and cleared before alignment because alignment works only on the
		// results array; a failure while clearing is ignored.
		converter.logDetails();
		try {
			converter.clear();
		} catch (IOException e) {
		}
		converter = null;
		if (isCancelled())
			return null;
		
		setProgress(75);

		/*
		 * Subframe alignment
		 */
		if (this.doSubframeAlignLights & this.alignmentData != null) {

			// Alignment runs only when doSubframeAlignLights is set and alignment data exists, and
			// the non-short-circuit & evaluates both. The returned array replaces results, and
			// progress maps onto 75 to 99 (100 gives 100 × 0.24 + 75 = 99).
			AlignAndResampleTask aligner = new AlignAndResampleTask(this.results,
					this.alignmentData, this.ppOptionsArray,
					this.alignmentWidth, this.alignmentHeight,
					this.quadraticInterpolation, this.outHeightScaled,
					this.resampleMode, this.debayerOnly, this.kernelSigma,
					this.alignRadius, this.alignmentOffsetX, this.whiteBalanceRed,
					this.whiteBalanceGreen, this.lastFlatFileName,
					false, -1, this.estimatePedestal, this.alignSampling);
			ExecutorHub.alignExecutor.submit(aligner);

			while (!aligner.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					aligner.cancel(true);
					aligner = null;
					return null;
				}
				setProgress((int)(aligner.getProgress() * 0.24 + 75));
			}
			try {
				this.results = aligner.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ErrorReporter.report(e, "AlignAndResampler");
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			aligner = null;
			if (isCancelled())
				return null;
		}

		/*
		 * Store source file
		 */

		this.results[16] = this.file;
		// This point is reached only when no check returned null, so slot 16 and full progress
		// mark a completed frame.
		setProgress(100);
		return this.results;
	}

	@Override
	public Object doInBackground() {
		// Runs the whole light-frame pipeline on the calling thread and returns the results array,
		// or null when cancelled.
		return processImage();
	}
}
