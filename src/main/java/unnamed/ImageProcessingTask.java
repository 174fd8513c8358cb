package unnamed;

import java.io.File;

import javax.swing.SwingWorker;

/**
 * Base of the workers that turn one RAW or JPEG file into a frame record: LightFrameWorker,
 * CalibrationFrameWorker, RawProcessingWorker and JpegProcessingWorker. FrameInput is to hand them its
 * own arguments 4 to 56 unchanged, so argument k here is FrameInput's argument k + 3.
 * <p>
 * The subclasses name the same setting differently; each field below is set from the argument
 * that carries its meaning, as the callers of FrameInput fill it (StarAnalysisWorker names them):
 * 10-12 dark (use, file, name), 13-15 bad pixel map, 16-18 bias, 19-21 flat, 43/44 dark scaling
 * and a given pedestal curve, 45 adaptive pedestal, 48/49 cold columns, 50/51 hot columns, 52/53
 * hot pixels (enabled, kappa), as LightFrameCalibrator takes them.
 */
public abstract class ImageProcessingTask extends SwingWorker<Object, Void> {

	/** The frame record; 48 and 49 start at 0.0 because they are unboxed when no calibration ran. */
	protected Object[] results = new Object[50];
	protected File file;
	protected double redMultiplier, greenMultiplier, blueMultiplier, wbRed, wbGreen, wbBlue;
	protected boolean isWBOn, autoWhitebalance, isCFA;
	protected String cfaPattern, pixelSource, cfaMode, processingMode;
	protected boolean applyDark, subtractDark, applyBadpixel, applyPedestal, applyBias, subtractBias, applyFlat, applyFlats;
	protected File darkFile, badpixelFile, bandOffsets, biasFile, flatFile, lastFlatFile;
	protected String darkFrameType, badPixelMapFileName, badpixelFrameType, kernelWeights, biasFrameType, darkFileName,
			flatFrameType, channelSamples;
	protected Object[][][] normInfoList, normalizationTables;
	protected int normalizationMode, ppOptionsArray;
	protected String normalizeMethod, normalizationLabel;
	protected boolean useBKGNeutralization, backgroundNeutralization, doSubframeAlignLights;
	protected double alignRadius;
	protected boolean isPedestalCurve, doSubframeAlign, pedestalSetting, correctionSettings;
	protected double[] pedestalCurveSetting, pixelCount;
	protected boolean applyPedestalRemoval, applyBadPixelMap, applyNormalization, doCropping, applyCropping,
			iccProfileCheckBox;
	protected double normalizationSetting, lightHeight, croppingSetting, normalizationFactor, croppingFactor, flatScale;
	/** No argument carries these (inferred); they keep their defaults, so debayered frames keep the CFA
	 * image step and AlignAndResampleTask stays off while alignmentData is null. */
	protected boolean debayerOnly, quadraticInterpolation, estimatePedestal;
	protected Object[] alignmentData;
	protected int alignmentWidth, alignmentHeight, outHeightScaled;
	protected String resampleMode, lastFlatFileName;
	protected double kernelSigma, alignmentOffsetX, whiteBalanceRed, whiteBalanceGreen, alignSampling;

	public ImageProcessingTask(File file, double redMultiplier, double greenMultiplier, double blueMultiplier,
			boolean isWBOn, String cfaPattern, String cfaMode, boolean isCFA, boolean unused9, boolean useDark,
			File darkFile, String darkName, boolean useBadPixelMap, File badPixelFile, String badPixelName,
			boolean useBias, File biasFile, String biasName, boolean useFlat, File flatFile,
			String flatName, boolean unused22, Object[][][] normalizationTables, int referenceIndex,
			Object[] unused25, String unused26, String normalizeMethod, boolean backgroundNeutralization,
			boolean unused29, boolean unused30, double unused31, double unused32, String unused33, boolean unused34,
			String unused35, String unused36, String unused37, String unused38, String unused39,
			boolean doSubframeAlignLights, double alignRadius, String unused42, boolean darkScaling, double[] pedestalCurve,
			boolean adaptivePedestal, double[][] unused46, double[][] unused47,
			boolean coldColumns, double coldColumnKappa, boolean hotColumns, double hotColumnKappa, boolean hotPixels, double hotPixelKappa) {
		this.results[48] = 0.0;
		this.results[49] = 0.0;
		this.file = file;
		this.redMultiplier = this.wbRed = redMultiplier;
		this.greenMultiplier = this.wbGreen = greenMultiplier;
		this.blueMultiplier = this.wbBlue = blueMultiplier;
		this.isWBOn = this.autoWhitebalance = isWBOn;
		this.cfaPattern = this.pixelSource = cfaPattern;
		this.cfaMode = this.processingMode = cfaMode;
		this.isCFA = isCFA;
		this.applyDark = this.subtractDark = useDark;
		this.darkFile = darkFile;
		this.darkFrameType = this.badPixelMapFileName = darkName;
		this.applyBadpixel = this.applyPedestal = useBadPixelMap;
		this.badpixelFile = this.bandOffsets = badPixelFile;
		this.badpixelFrameType = this.kernelWeights = badPixelName;
		this.applyBias = this.subtractBias = useBias;
		this.biasFile = biasFile;
		this.biasFrameType = this.darkFileName = biasName;
		this.applyFlat = this.applyFlats = useFlat;
		this.flatFile = this.lastFlatFile = flatFile;
		this.flatFrameType = this.channelSamples = flatName;
		this.normInfoList = this.normalizationTables = normalizationTables;
		this.normalizationMode = this.ppOptionsArray = referenceIndex;
		this.normalizeMethod = this.normalizationLabel = normalizeMethod;
		this.useBKGNeutralization = this.backgroundNeutralization = backgroundNeutralization;
		this.doSubframeAlignLights = doSubframeAlignLights;
		this.alignRadius = alignRadius;
		this.isPedestalCurve = this.doSubframeAlign = darkScaling;
		this.pedestalCurveSetting = this.pixelCount = pedestalCurve;
		this.pedestalSetting = this.correctionSettings = adaptivePedestal;
		this.applyPedestalRemoval = this.applyBadPixelMap = coldColumns;
		this.normalizationSetting = this.lightHeight = coldColumnKappa;
		this.applyNormalization = this.doCropping = hotColumns;
		this.croppingSetting = this.normalizationFactor = hotColumnKappa;
		this.applyCropping = this.iccProfileCheckBox = hotPixels;
		this.croppingFactor = this.flatScale = hotPixelKappa;
	}

	/** Reads, calibrates and converts the file; returns the frame record, or null when cancelled. */
	public abstract Object[] processImage();

	@Override
	public Object doInBackground() {
		return processImage();
	}

	public File getFile() {
		return this.file;
	}
}
