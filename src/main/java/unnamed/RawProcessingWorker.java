/*
 * Converts a camera raw file into a processed image in the shared results array, using
 * LibRawConverter for decoding and most pixel operations. After metadata is read and pixels are
 * loaded, the file reader is released. The converter's data then gets white-balance multipliers,
 * normalization and black subtraction. Optional calibration works on an image built from the
 * raster and is fed back with setImage. A DemosaicTask on an executor follows, then colour-space
 * conversion or plain image creation and gamma. cfaMode then selects which channels end up in the
 * final results.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import fenviVex.LibRawConverter;

 public class RawProcessingWorker extends ImageProcessingTask {
	 
	 /**
	  * Passes every setting unchanged to ImageProcessingTask; all fields used in processImage
	  * belong to the superclass.
	  */
	 public RawProcessingWorker(File file, double redMultiplier, double greenMultiplier, double blueMultiplier,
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

		if(isCancelled()) return null;
		// Orientation defaults to 1 until the converter supplies the real value further down.
		results[2] = 1;
		setProgress(1);
		
				LibRawConverter libRawConverter = new LibRawConverter();
				try {
					libRawConverter.setFile(file);
				} catch (IOException ioe) {
					// A file that cannot be opened is reported and ends the worker; the converter
					// has nothing to release at this point.
					ErrorReporter.report(ioe, "RawFileOpen");
					cancel(true);
					return null;

				}

				// Until loadPixels has run, each cancel exit releases the converter first; after
				// the release below, exits just return null.
				if(isCancelled()) { libRawConverter.release(); return null; }
				setProgress(5);
				results[0] = libRawConverter.readMetadata();
				
				if(isCancelled()) { libRawConverter.release(); return null; }
				setProgress(10);
				
				libRawConverter.isOpened();
				
				libRawConverter.configure(true, true);
	
				results[17] = libRawConverter.getIso();
				results[18] = libRawConverter.getExposure();
				results[19] = libRawConverter.getModel();
				results[20] = libRawConverter.getExposureTime();
				results[21] = libRawConverter.getAppliedDimensions();
				results[22] = libRawConverter.getFilterPattern();
				
				if(isCancelled()) { libRawConverter.release(); return null; }
				setProgress(13);
				results[3] = libRawConverter.getColorSpaceName();
				if(isCancelled()) { libRawConverter.release(); return null; }
				setProgress(15);
				results[2] = libRawConverter.getOrientation();
				
				if(isCancelled()) { libRawConverter.release(); return null; }
				libRawConverter.loadPixels(cfaPattern, true, true);
				
				// Release reader
				libRawConverter.release();
				
				if(isCancelled()) return null;
				setProgress(35);
				// isWBOn is passed through, so the converter receives the multipliers together
				// with the flag.
				libRawConverter.applyWhiteBalanceMultipliers(redMultiplier, greenMultiplier, blueMultiplier, isWBOn);
				if(isCancelled()) return null;
				setProgress(40);
				// Apply normalization to the image immediately after loading the pixel from the source image
				libRawConverter.applyNormalization();
				
				// The normalization parameters are kept in slot 4, and their first element is
				// passed to the calibrator and later reset to 1.0.
				double[] normalizationInfo = libRawConverter.getNormalizationParams();
				results[4] = normalizationInfo;
				
				if(isCancelled()) return null;
				setProgress(45);
			
				libRawConverter.subtractBlack();
				
				if(isCancelled()) return null;
				setProgress(50);
				
				// Slot 23 holds 2^16 − 1 = 65535, the largest 16-bit sample value, where the JPEG
				// path stores a value computed by FrameAreaCalculator.
				results[23] = MathUtil.power(2.0, 16.0) - 1.0;
				
				if (applyFlat | applyBias | applyBadpixel | applyDark | applyPedestalRemoval | applyNormalization
						| applyCropping) {
					
					// The calibrator works on a BufferedImage in slot 1, so the raster is turned
					// into an image first; the crop region here is taken with false, and with true
					// after demosaicing.
					results[15] = libRawConverter.getCropRegion(cfaMode, false);
					
					libRawConverter.createImageFromRaster();
					results[1] = libRawConverter.getImage();
					
					// Unlike the JPEG path, which passes 1.0, the calibrator gets the raw
					// normalization factor from normalizationInfo[0].
					LightFrameCalibrator frameCalibrator = new LightFrameCalibrator(results, biasFrameType, darkFrameType,
							flatFrameType, badpixelFrameType, biasFile, darkFile, flatFile, badpixelFile, isPedestalCurve,
							pedestalCurveSetting, cfaMode, (Double) results[18], (Double) results[17],
							pedestalSetting, applyPedestalRemoval, normalizationSetting, applyNormalization, croppingSetting,
							applyCropping, croppingFactor, normalizationInfo[0]);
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
					
					// Whatever image the calibrator left in slot 1 is handed back to the
					// converter, so later steps work on the calibrated pixels.
					libRawConverter.setImage((BufferedImage)results[1]);
				
				}
			
				if(isCancelled()) return null;
				setProgress(65);
				
				// Slot 49 is unboxed to double, so a null there would throw NullPointerException.
				libRawConverter.applyWhiteBalanceCorrection(true, (double)results[49], isWBOn);
				// As the image has already been normalized in the before hand of demosaicing , the
				// normalized factor must be set to one.
				normalizationInfo[0] = 1.0;
				results[4] = normalizationInfo;
				if(isCancelled()) return null;
				setProgress(75);
				
				// The demosaic input is the converter's current raster, and polling follows the
				// same 100 ms, cancel-propagating pattern used for calibration.
				DemosaicTask demosaic = new DemosaicTask(libRawConverter.getRaster(), cfaMode, libRawConverter.getFilterName(), false);
				ExecutorHub.demosaicExecutor.submit(demosaic);
				while(!demosaic.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
					if (isCancelled()) {
						demosaic.cancel(true);
						return null;
					}
				}
				
				WritableRaster newRaster = null;
				
				try {
					newRaster = (WritableRaster)demosaic.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					ErrorReporter.report(e, "DemosaicRaster");
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}

				demosaic = null;

				if (isCancelled()) {
					return null;
				}
				
				// The demosaiced raster replaces the converter's raster before the colour matrix
				// is updated from it.
				libRawConverter.setRaster(newRaster);
				newRaster = null;
				if(isCancelled()) return null;
				setProgress(80);
				libRawConverter.updateColorMatrix();
				
				// Demosaic modes 0 to 4 and 10 go through colour-space conversion before an image
				// is built; all other modes build the image straight from the raster.
				if(cfaMode.equals(TalbeVik.demosaicAlgorithms[0])|cfaMode.equals(TalbeVik.demosaicAlgorithms[1])|cfaMode.equals(TalbeVik.demosaicAlgorithms[2])|
						cfaMode.equals(TalbeVik.demosaicAlgorithms[3])|cfaMode.equals(TalbeVik.demosaicAlgorithms[4])|cfaMode.equals(TalbeVik.demosaicAlgorithms[10])) {
					if(isCancelled()) return null;
					setProgress(86);
					libRawConverter.convertColorSpace();
					if(isCancelled()) return null;
					setProgress(90);
					libRawConverter.convertToImage();
					
				}else {
					if(isCancelled()) return null;
					setProgress(84);
					libRawConverter.createImageFromRaster();
				}
				
				if(isCancelled()) return null;
				setProgress(92);
				libRawConverter.applyGammaCurve();
				
				if(isCancelled()) return null;
				setProgress(95);
				// The crop region is recomputed with true on the final raster, replacing the one
				// stored before calibration.
				results[15] = libRawConverter.getCropRegion(cfaMode, true);
				
				if(isCancelled()) return null;
				setProgress(97);
				results[1] = libRawConverter.getImage();
				
				// For example, modes 5, 7, 9 and 12 keep channel 0, mode 6 keeps channel 2, modes
				// 8 and 13 keep channels 1 and 2, and mode 11 reduces the image to RGB luminance;
				// other modes leave results unchanged.
				if (cfaMode.equals(TalbeVik.demosaicAlgorithms[5])|cfaMode.equals(TalbeVik.demosaicAlgorithms[7])|cfaMode.equals(TalbeVik.demosaicAlgorithms[9])) {
					results = ChannelSelector.selectChannel(results, 0);
				}else if (cfaMode.equals(TalbeVik.demosaicAlgorithms[6])) {
					results = ChannelSelector.selectChannel(results, 2);
				}else if (cfaMode.equals(TalbeVik.demosaicAlgorithms[8])) {
					results = ChannelSelector.selectChannels(results, 1, 2);
				}else if(cfaMode.equals(TalbeVik.demosaicAlgorithms[11])) {
					results = ChannelSelector.selectRGBLuminance(results);
				}else if(cfaMode.equals(TalbeVik.demosaicAlgorithms[12])) {
					results = ChannelSelector.selectChannel(results, 0);
				}else if(cfaMode.equals(TalbeVik.demosaicAlgorithms[13])) {
					results = ChannelSelector.selectChannels(results, 1, 2);
				}
				libRawConverter.logDetails();
				
				try {
					// A failure while clearing the converter is ignored, so results are still
					// returned.
					libRawConverter.clear();
				} catch (IOException ioe) {

				}
				libRawConverter = null;
				
				results[16] = file;
				setProgress(100);
				return results;
			
	}

	@Override
	public Object doInBackground() {
		// Lets the SwingWorker-style machinery run the whole raw pipeline on its background
		// thread.
		return processImage();
	}
	
}
