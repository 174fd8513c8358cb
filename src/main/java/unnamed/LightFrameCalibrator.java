package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class LightFrameCalibrator extends SwingWorker {
	
	/**
	 * Import mode tag handed to every FrameInput importer that loads a master below.
	 */
	final static String frameTag = TalbeVik.importModes[0];
	/**
	 * Passed as the substitutions argument of each importer, so no substitution table is supplied.
	 */
	private final static Object[] noSubstitutions = null;
	/**
	 * Statistics mode handed to each master importer as its default mode.
	 */
	private final static String defaultMode = TalbeVik.statisticsModes[0];
	
	/**
	 * The light frame record being calibrated. Slot 1 holds the image, slot 15 the int[4]
	 * calibration margins, slot 22 the CFA tag, slot 23 receives the light normalization and slots
	 * 48 and 49 receive the final pedestal.
	 */
	Object[] lightFrame;
	
	/**
	 * Static, so it is shared by all instances; the cosmetic stage sets it to hotPixelKappa before
	 * building the hot pixel statistics.
	 */
	static float sharedKappa = 1.0f;
	
	String label;
	private File biasFile;
	private String biasName;
	/**
	 * Cached across calibrator instances, so a run of lights that use the same bias file imports
	 * and analyses it once; slots 39, 40 and 41 hold per-channel medians, standard deviations and
	 * the third analysis value.
	 */
	public static Object[] masterBias;
	/**
	 * Compared by reference with biasFile, so a different File object for the same path still
	 * forces a new import.
	 */
	public static File lastBiasFile;
	
	private File darkFile;
	private String darkName;
	public static Object[] masterDark;
	public static File lastDarkFile;
	
	private File flatFile;
	private String flatName;
	/**
	 * Slot 5 of this record caches the per-channel flat means computed on first use, and slot 1
	 * holds its image.
	 */
	public static Object[] masterFlat;
	public static File lastFlatFile;
	/**
	 * Per-channel flat values read from masterFlat[5]; its length must equal lightChannels or
	 * calibration stops with an error dialog. It is set to null again at the end of every flat
	 * branch.
	 */
	double[] flatChannelScale;
	
	/**
	 * Normalization of the light record, taken before any conversion and taken again after the
	 * light is converted to floats.
	 */
	double lightNormalization;
	
	private File badPixelFile;
	private String badPixelName;
	/**
	 * Cached bad pixel map record; unlike the other masters, loading a new one does not reset the
	 * shared pedestal.
	 */
	public static Object[] badPixelMap;
	public static File lastBadPixelFile;
	
	/**
	 * Per-pixel int map in row-major order. It holds band 0 of the bad pixel map, or in cosmetic
	 * correction a mark map where 127 means unmarked, hot columns are marked 255 and cold columns
	 * 0.
	 */
	int[] pixelSamples;
	/**
	 * One band of the light in row-major order, width times height. It is filled before strip
	 * workers are submitted and written back to the raster only after every strip has finished.
	 */
	double[] channelSamples;
	private int pixelCount;

	/**
	 * Sampled kernel weights built by buildKernel, with kernelResolution samples per pixel step.
	 */
	double[] kernelWeights;
	private double kernelRadius;
	/**
	 * Samples per unit of distance in kernelWeights; buildKernel sets it to 1000.
	 */
	double kernelResolution;
	/**
	 * Odd kernel width in pixels; with sigma 12 it is 25, so kernelCenter and kernelRadius are
	 * both 12.
	 */
	int kernelSize;
	int kernelCenter;
	private double kernelSigma;
	
	/**
	 * Dimensions of whichever master was loaded last. The size checks stop calibration when they
	 * differ from the light, so once past them they equal lightWidth and lightHeight and drive the
	 * strip layout; with no master loaded they stay 0.
	 */
	int frameWidth;
	int frameHeight;
	
	int lightWidth;
	private int lightHeight;
	int lightChannels;
	
	/**
	 * Band counts of each loaded master image; only badPixelChannels changes behaviour, by
	 * choosing how the bad pixel map is applied.
	 */
	int biasChannels;
	
	int darkChannels;
	
	int flatChannels;
	
	int badPixelChannels;
	
	/**
	 * When true and no pedestal curve was supplied, the bias plus dark branches run
	 * PedestalEstimator before the strip workers.
	 */
	private boolean estimatePedestal;
	
	/**
	 * Pedestal curve supplied by the caller; when non-null it is used as is and no estimate is
	 * run.
	 */
	private double[] precomputedPedestal;
	
	/**
	 * The pedestal curve that was used, returned by getPedestalCurve.
	 */
	private double[] pedestalCurve;
	
	private double pedestalParamA;
	private double pedestalParamB;
	
	/**
	 * Switches and kappa factors for the three cosmetic corrections; a kappa multiplies the
	 * standard deviation when a column threshold is built.
	 */
	private boolean coldColumnEnabled;
	private boolean hotColumnEnabled;
	private boolean hotPixelEnabled;
	private float coldColumnKappa;
	private float hotColumnKappa;
	private float hotPixelKappa;
	
	/**
	 * Column statistics filled by the column strip workers, three rows of lightWidth times 8
	 * entries each: value, column x and strip index.
	 */
	float[][] coldColumnSamples;
	float[][] hotColumnSamples;
	
	/**
	 * Band 0 of the CFA image built for colour cosmetic correction, used as the statistics source
	 * on the CFA path.
	 */
	double[] debayeredSamples;
	
	/**
	 * Count of hot pixels corrected, raised only through the synchronized incrementCorrectionCount
	 * and reset before cosmetic correction starts.
	 */
	private int correctedHotPixels;
	
	/**
	 * Per instance; the constructor clears it when neither a bias nor a dark file is given,
	 * because raising the pedestal reads standard deviations from those masters.
	 */
	boolean adaptivePedestal;
	/**
	 * Static and shared by all calibrators, so a pedestal raised on one light carries over to the
	 * next until a master file changes or a non-adaptive calibrator is built.
	 */
	static double pedestalLevel;
	/**
	 * Negative samples clamped by clampSample inside the crop window during one strip pass; reset
	 * before each pass.
	 */
	private int clippedPixelCount;
	/**
	 * Becomes true once the adaptive loop decides no more passes are needed; every non-adaptive
	 * pass sets it at once.
	 */
	boolean pedestalSettled;
	/**
	 * Static count of pedestal raises, capped at 3 by the adaptive loops and reset together with
	 * pedestalLevel.
	 */
	private static int pedestalAdjustments;
	
	/**
	 * Margins from light slot 15: index 0 left, 1 right, 2 top, 3 bottom, each a number of pixels.
	 */
	private int[] calibrationMargins;
	/**
	 * Exclusive bounds of the window in which clamped pixels count towards clippedPixelCount; see
	 * clampSample.
	 */
	private int cropLeft;
	private int cropTop;
	private int cropRight;
	private int cropBottom;
	
	private boolean floatPrecision = false;
	/**
	 * Multiplier for the pedestal written to light slot 48; a 0 from the caller is turned into 1.
	 */
	private double normalizationFactor;
	
	/**
	 * Returns the curve used by the last bias plus dark run; it stays null in the other branches
	 * and when no curve was given or estimated.
	 */
	public double[] getPedestalCurve() {
		return pedestalCurve;
	}
	
	/**
	 * Finds the first row of ExecutorHub.frameRecords whose column 0 equals the given light file
	 * and returns a new 11-slot copy of that row, logging the master files found. Returns null
	 * when the table is null or no row matches. Column 1 is the bias, 3 the dark, 5 the flat and 7
	 * the bad pixel map; columns 9 and 10 control dark scaling and hold its factors, while 2, 4, 6
	 * and 8 are copied without being read here.
	 */
	public static Object[] findCalibrationMasters(File lightName) {
		Object[] obj = null;
		boolean match;
		if (ExecutorHub.frameRecords == null) {return obj;}
		ConsoleWindow.writeLine("2) CALIBRATE: trying to find calibration details of light frame: " + lightName);
		for (int i = 0, i_max = ExecutorHub.frameRecords.length; i < i_max; i++) {
			// File.equals compares abstract paths, so two File objects for the same path match.
			match = lightName.equals((File)ExecutorHub.frameRecords[i][0]);
			if (!match) {continue;}
			// A fresh array is returned, so callers can change it without touching the shared
			// table row.
			obj = new Object[11];
			obj[0] = ExecutorHub.frameRecords[i][0];
			obj[1] = ExecutorHub.frameRecords[i][1];
			obj[2] = ExecutorHub.frameRecords[i][2];
			obj[3] = ExecutorHub.frameRecords[i][3];
			obj[4] = ExecutorHub.frameRecords[i][4];
			obj[5] = ExecutorHub.frameRecords[i][5];
			obj[6] = ExecutorHub.frameRecords[i][6];
			obj[7] = ExecutorHub.frameRecords[i][7];
			obj[8] = ExecutorHub.frameRecords[i][8];
			obj[9] = ExecutorHub.frameRecords[i][9];
			obj[10] = ExecutorHub.frameRecords[i][10];
			boolean masterFramesFound = false;
			
			String masterFramesInfo = "";
			if (ExecutorHub.frameRecords[i][1] != null) {
				masterFramesFound = true;
				masterFramesInfo += "2) CALIBRATE: Master Bias : " + ((File)ExecutorHub.frameRecords[i][1]).toString() + System.lineSeparator();
			}
			if (ExecutorHub.frameRecords[i][3] != null) {
				masterFramesFound = true;
				// Slot 9 is unboxed to boolean, so it must hold a Boolean whenever slot 3 names a
				// dark file.
				if ((boolean)ExecutorHub.frameRecords[i][9]) {
					masterFramesInfo += "2) CALIBRATE: Master Dark : " + ((File)ExecutorHub.frameRecords[i][3]).toString() + " applying dark frame scaling..." + System.lineSeparator();
					// A null slot 10 means no factors are stored yet, and only that notice is
					// logged.
					if (ExecutorHub.frameRecords[i][10] == null) {
						masterFramesInfo += "2) CALIBRATE: calculating dark scale factor... " + System.lineSeparator();
					} else {
						// Slot 10 holds at least four values: two scale factors at 0 and 1, the
						// light time at 2 and the median time at 3.
						double[] corrections = (double[])ExecutorHub.frameRecords[i][10];
						double A = corrections[0];
						double B = corrections[1];
						
						double medianTime = corrections[3];
						double lightTime = corrections[2];
						
						// scale_3 is A + 2B(median time - light time); with A 1.0, B 0.01, median
						// 300 and light 120 it is 1.0 + 0.02 * 180 = 4.6. It is only logged here.
						double dStep = B * 2.0;
						double k2 = A;
						double C = k2 + dStep * (medianTime - lightTime);
						
						masterFramesInfo += "2) CALIBRATE: using previously found dark scale factors: " + System.lineSeparator();
						masterFramesInfo += "2) CALIBRATE: scale_1 : " + NumberFormatter.format(A, 10) + System.lineSeparator();
						masterFramesInfo += "2) CALIBRATE: scale_2 : " + NumberFormatter.format(B, 10) + System.lineSeparator();
						masterFramesInfo += "2) CALIBRATE: scale_3 : " + NumberFormatter.format(C, 10) + System.lineSeparator();
						corrections = null; //cleanup
					}
				} else {
					masterFramesInfo += "2) CALIBRATE: Master Dark : " + ((File)ExecutorHub.frameRecords[i][3]).toString() + System.lineSeparator();
				}
			}
			if (ExecutorHub.frameRecords[i][5] != null) {
				masterFramesFound = true;
				masterFramesInfo += "2) CALIBRATE: Master Flat : " + ((File)ExecutorHub.frameRecords[i][5]).toString() + System.lineSeparator();
			}
			if (ExecutorHub.frameRecords[i][7] != null) {
				masterFramesFound = true;
				masterFramesInfo += "2) CALIBRATE: Bad Pixel Map : " + ((File)ExecutorHub.frameRecords[i][7]).toString() + System.lineSeparator();
			}
			String msg = "";
			// A matching row with no master files still ends the search and returns the row copy;
			// only the log text differs.
			if (masterFramesFound) {
				msg = "2) CALIBRATE: found calibration masters for light frame: " + lightName + System.lineSeparator() + masterFramesInfo;
			} else {
				msg = "2) CALIBRATE: DID NOT FIND calibration masters for light frame: " + lightName;
			}
			ConsoleWindow.writeLine(msg);
			// Only the first matching row is used.
			break;
		}
		return obj;
	}
	/**
	 * Stores the light record, master files and settings; no image work happens until
	 * doInBackground runs. The bias, dark, flat and bad pixel files decide later which strip
	 * workers run, and a null file leaves that master out.
	 */
	public LightFrameCalibrator(Object[] lightFrame, String biasName, String darkName, String flatName, String badPixelName,
			File biasFile, File darkFile, File flatFile, File badPixelFile,
			boolean estimatePedestal, double[] precomputedPedestal, String label,
			double pedestalParamA, double pedestalParamB, boolean adaptivePedestal,
			boolean coldColumnEnabled, double coldColumnKappa,
			boolean hotColumnEnabled, double hotColumnKappa,
			boolean hotPixelEnabled, double hotPixelKappa, double normalizationFactor) {
		this.lightFrame = lightFrame;
		// Slots 48 and 49 are cleared first so a run that returns early leaves a zero pedestal
		// rather than one from an earlier calibration.
		this.lightFrame[48] = 0.0;
		this.lightFrame[49] = 0.0;
		this.biasFile = biasFile;
		this.biasName = biasName;
		this.darkFile = darkFile;
		this.darkName = darkName;
		this.flatFile = flatFile;
		this.flatName = flatName;
		this.badPixelFile = badPixelFile;
		this.badPixelName = badPixelName;
		this.estimatePedestal = estimatePedestal;
		this.precomputedPedestal = precomputedPedestal;
		this.label = label;
		this.pedestalParamA = pedestalParamA;
		this.pedestalParamB = pedestalParamB;
		this.adaptivePedestal = adaptivePedestal;
		// An adaptive pedestal is only possible with a bias or dark master, since each raise reads
		// the standard deviation stored in one of them.
		if (this.adaptivePedestal && (this.darkFile == null && this.biasFile == null)) {
			this.adaptivePedestal = false;
			ConsoleWindow.writeLine("2) CALIBRATE: Adaptive Data Pedestal: is disabled, no MasterBias or MasterDark present");
		}
		String msg = "enabled";
		if (!this.adaptivePedestal) {msg = "disabled";}
		ConsoleWindow.writeLine("2) CALIBRATE: Adaptive Data Pedestal: " + msg);
		msg = null; //cleanup
		// When adaptive, the shared static level from earlier lights is kept and reported;
		// otherwise it and the raise count are reset to zero for every calibrator.
		if (this.adaptivePedestal) {
			msg = "2) CALIBRATE: Adaptive Data Pedestal set at: " + NumberFormatter.format(pedestalLevel, 10);
			ConsoleWindow.writeLine(msg);
		} else {
			LightFrameCalibrator.pedestalLevel = 0.0;
			LightFrameCalibrator.pedestalAdjustments = 0;
		}
		this.normalizationFactor = normalizationFactor;
		// Treats 0 as unset so slot 48 receives the plain pedestal instead of 0.
		if (this.normalizationFactor == 0.0) {this.normalizationFactor = 1.0;}
		// The light record must carry an int[] of at least four margins in slot 15; calibrate
		// reads it to build the crop window.
		this.calibrationMargins = (int[])this.lightFrame[15];
		this.pedestalSettled = false;
		this.coldColumnEnabled = coldColumnEnabled;
		this.coldColumnKappa = (float)coldColumnKappa;
		this.hotColumnEnabled = hotColumnEnabled;
		this.hotColumnKappa = (float)hotColumnKappa;
		this.hotPixelEnabled = hotPixelEnabled;
		this.hotPixelKappa = (float)hotPixelKappa;
	}
	
	/**
	 * Runs the whole calibration on the worker thread and always returns null; the result lives in
	 * the light record's image and slots. Progress goes 1, 5, 10, 20 and 25 through master loading
	 * and conversion, then 25 to 95 through the strip work. Each stage checks isCancelled, and a
	 * failure in a sub-task cancels this worker so the next check returns early.
	 */
	protected Void calibrate() {
		if (isCancelled()) {return null;}
		setProgress(1);
		
		// Table form of ExecutorHub.frameTable; rows are matched by frame type in column 1 and
		// file in column 2, and column 15 gives the frame's CFA setting.
		Object[][] dFrames = DoubleArrays.toTable(ExecutorHub.frameTable);
		
		// Light dimensions and band count come from the raster of the image in slot 1.
		lightWidth = ((BufferedImage)lightFrame[1]).getRaster().getWidth();
		lightHeight = ((BufferedImage)lightFrame[1]).getRaster().getHeight();
		lightChannels = ((BufferedImage)lightFrame[1]).getRaster().getNumBands();
		// Worked example: width 6000 with left margin 20 and right margin 30 gives croppedWidth
		// 5950 and cropRight 5970, so counted columns run from 21 to 5969 under the strict tests
		// in clampSample.
		this.cropLeft = this.calibrationMargins[0];
		this.cropTop = this.calibrationMargins[2];
		final int croppedWidth = lightWidth - this.cropLeft - this.calibrationMargins[1];
		final int croppedHeight = lightHeight - this.cropTop - this.calibrationMargins[3];
		this.cropRight = this.cropLeft + croppedWidth;
		this.cropBottom = this.cropTop + croppedHeight;
		
		// Identity 3x3 matrix handed twice to each master importer.
		double[][] linearCc = new double[3][3];
		linearCc[0][0] = 1.0;
		linearCc[1][1] = 1.0;
		linearCc[2][2] = 1.0;
		
		// Read before any float conversion; the flat branches read it again and store it in slot
		// 23.
		this.lightNormalization = StatsUtil.normalizationOf(this.lightFrame);
		
		// Each master is loaded only when its file is set, and re-imported only when the file
		// object differs from the one cached last.
		if (biasFile != null) {
			// Reference comparison: the cached master is reused only when the very same File
			// object comes back.
			if (biasFile != lastBiasFile) {
				masterBias = null;
				// A new bias resets the shared pedestal and the raise count, since earlier raises
				// were sized from the old master's noise.
				LightFrameCalibrator.pedestalLevel = 0.0;
				if (this.adaptivePedestal) {
					String msg = "2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0";
					ConsoleWindow.writeLine(msg);
				}
				pedestalAdjustments = 0;
				// The Bayer pattern and the force-Bayer checkbox are read from the UI each time a
				// master is imported.
				String demosaicMode = (String)TalbeVik.bayerPatternComboBox.getItemAt(TalbeVik.bayerPatternComboBox.getSelectedIndex());
				boolean huesDebayering = false;
				if (TalbeVik.forceBayerCfaCheckBox.isSelected()) {huesDebayering = true;}
				// Imports the bias as frame type frameTypes[9]; the long argument list matches the
				// FrameInput constructor and is the same for all four masters apart from name,
				// file and frame type.
				final FrameInput maSImporter = new FrameInput(biasName, "rawLinearImage", true, biasFile, 1, 1, 1, false, frameTag, demosaicMode, huesDebayering, false, false, null, null, false, null, null, false, null, null, false, null, null, false, (Object[][][])null, 0, noSubstitutions, defaultMode, null, false, false, false, 1, 1, null, false, ExecutorHub.importOptions, null, null, null, "getComposition", false, 0, TalbeVik.frameTypes[9], false, null, false,
						linearCc, linearCc, false, 1, false, 1, false, 1);
				
				maSImporter.execute();
				// Polls every 100 ms. An interrupt while sleeping is ignored, and only
				// cancellation of this calibrator stops the wait and cancels the import.
				while(!maSImporter.isDone()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) { }
					if (isCancelled()) {
						maSImporter.cancel(true);
						return null;
					}
				}
				// A failed or cancelled import cancels this calibrator, so the check after it
				// returns before the missing master is used.
				try {
					masterBias = (Object[])maSImporter.get();
				}
				catch (InterruptedException ignore) {cancel(true);}
		        catch (java.util.concurrent.ExecutionException e) {cancel(true);}
				catch (java.util.concurrent.CancellationException e) {cancel(true);}
				if (isCancelled()) {return null;}
			}
			// Analysis runs only when any of slots 39 to 41 is empty; the results stay in the
			// cached record, so a reused master is analysed once.
			if (((masterBias[39] == null) | (masterBias[40] == null) | (masterBias[41] == null))) {
				String demosaicMode = (String)TalbeVik.bayerPatternComboBox.getItemAt(TalbeVik.bayerPatternComboBox.getSelectedIndex());
				boolean huesDebayering = false;
				if (TalbeVik.forceBayerCfaCheckBox.isSelected()) {huesDebayering = true;}
				ConsoleWindow.writeLine("2) CALIBRATE: analysing MasterBias...");
				boolean isCFA = false;
				String CFAtag = "RGGB";
				String masterBiasName = biasFile.toString();
				// Finds the bias's own row in the frame table to learn its CFA setting: "no" means
				// mono, "yes" means CFA with the default RGGB tag, and any other text is taken as
				// the tag itself.
				for (int i = 0, i_max = dFrames.length; i < i_max; i++){
					final boolean match = ExecutorHub.frameTypeOf(((String)dFrames[i][1]).toString()).equals(TalbeVik.frameTypes[9]);
					if (match) {
						if (masterBiasName.equals(((File)dFrames[i][2]).toString())) {
							final String myCFAstring = (String)dFrames[i][15];
							if (!myCFAstring.equals("no")) {
								isCFA = true;
								if (!myCFAstring.equals("yes")) {
									CFAtag = myCFAstring;
								}
							}
							break;
						}
					}
				}
			    masterBiasName = null; //clean up
			    // The force-Bayer checkbox wins over the table and takes the tag from the pattern
			    // combo box; the first entry of bayerPatterns is replaced by "RGGB".
			    if (huesDebayering) {
			    	isCFA = true;
			    	CFAtag = demosaicMode;
			    	if (CFAtag.equals(TalbeVik.bayerPatterns[0])) {CFAtag = "RGGB";}
			    }
			    if (isCancelled()) {return null;}
			    // The analyser gets the CFA flag as the text "yes" or "no" plus the tag.
			    final MasterBiasAnalyser masterBiasAnalyser = new MasterBiasAnalyser(masterBias, isCFA ? "yes" : "no", CFAtag);
				ExecutorHub.analysisExecutor.submit(masterBiasAnalyser);
				while (!masterBiasAnalyser.isDone()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) { }
					if (isCancelled()) {
						masterBiasAnalyser.cancel(true);
						return null;
					}
				}
			    Object[][] masterBiasPropReport = null;
			    try {
			    	masterBiasPropReport = (Object[][])masterBiasAnalyser.get();
				}
				catch (InterruptedException ignore) {cancel(true);}
		        catch (java.util.concurrent.ExecutionException e) {cancel(true);}
				catch (java.util.concurrent.CancellationException e) {cancel(true);}
			    // Each report row describes one channel; columns 1, 2 and 3 go to slots 39, 40 and
			    // 41. Slot 39 feeds the bias/dark median check and pedestal estimate, and slot 40
			    // sizes each adaptive pedestal raise.
			    final double[] med = new double[masterBiasPropReport.length];
			    final double[] std = new double[masterBiasPropReport.length];
			    final double[] disp = new double[masterBiasPropReport.length];
			    for (int i = 0, i_max = masterBiasPropReport.length; i < i_max; i++) {
			    	med[i] = (double)masterBiasPropReport[i][1];
			    	std[i] = (double)masterBiasPropReport[i][2];
			    	disp[i] = (double)masterBiasPropReport[i][3];
			    }
			    masterBiasPropReport = null; //clean up
				masterBias[39] = med;
				masterBias[40] = std;
				masterBias[41] = disp;
				ConsoleWindow.writeLine("2) CALIBRATE: MasterBias analysed");
			}
			if (isCancelled()) {return null;}
			// The cache key is updated only after import and analysis have succeeded.
			lastBiasFile = biasFile;
			frameWidth = ((BufferedImage)masterBias[1]).getWidth();
			frameHeight = ((BufferedImage)masterBias[1]).getHeight();
			biasChannels = ((BufferedImage)masterBias[1]).getRaster().getNumBands();
			pixelCount = frameWidth * frameHeight;
			// A size mismatch shows an error dialog and ends calibration before the light image
			// has been changed.
			if ((frameWidth != lightWidth) | (frameHeight != lightHeight)) {
				final JTextArea msg = new JTextArea();
				msg.append(" Bias calibration is not possible due to different frame dimensions" + System.lineSeparator());
				msg.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
				msg.append(" the calibration frame has a dimension of: " + frameWidth + " x " + frameHeight + System.lineSeparator());
				new ErrorDialog().showMessage(msg);
				return null;
			}
		}
		if (isCancelled()) {return null;}
		setProgress(5);
		if (darkFile != null) {
			// Same import, analyse and check steps as for the bias, with frame type frameTypes[8];
			// a new dark also resets the shared pedestal.
			if (darkFile != lastDarkFile) {
				masterDark = null;
				LightFrameCalibrator.pedestalLevel = 0.0;
				if (this.adaptivePedestal) {
					String msg = "2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0";
					ConsoleWindow.writeLine(msg);
				}
				LightFrameCalibrator.pedestalAdjustments = 0;
				String demosaicMode = (String)TalbeVik.bayerPatternComboBox.getItemAt(TalbeVik.bayerPatternComboBox.getSelectedIndex());
				boolean huesDebayering = false;
				if (TalbeVik.forceBayerCfaCheckBox.isSelected()) {huesDebayering = true;}
				final FrameInput maSImporter = new FrameInput(darkName, "rawLinearImage", true, darkFile, 1, 1, 1, false, frameTag, demosaicMode, huesDebayering, false, false, null, null, false, null, null, false, null, null, false, null, null, false, (Object[][][])null, 0, noSubstitutions, defaultMode, null, false, false, false, 1, 1, null, false, ExecutorHub.importOptions, null, null, null, "getComposition", false, 0, TalbeVik.frameTypes[8], false, null, false,
						linearCc, linearCc, false, 1, false, 1, false, 1);
				maSImporter.execute();
				while(!maSImporter.isDone()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) { }
					if (isCancelled()) {
						maSImporter.cancel(true);
						return null;
					}
				}
				try {
					masterDark = (Object[])maSImporter.get();
				}
				catch (InterruptedException ignore) {cancel(true);}
		        catch (java.util.concurrent.ExecutionException e) {cancel(true);}
				catch (java.util.concurrent.CancellationException e) {cancel(true);}
				if (isCancelled()) {return null;}
			}
			// Dark analysis uses the same MasterBiasAnalyser and stores its report in the same
			// slots 39 to 41.
			if (((masterDark[39] == null) | (masterDark[40] == null) | (masterDark[41] == null))) {
				String demosaicMode = (String)TalbeVik.bayerPatternComboBox.getItemAt(TalbeVik.bayerPatternComboBox.getSelectedIndex());
				boolean huesDebayering = false;
				if (TalbeVik.forceBayerCfaCheckBox.isSelected()) {huesDebayering = true;}
				ConsoleWindow.writeLine("2) CALIBRATE: analysing MasterDark...");
				boolean isCFA = false;
				String CFAtag = "RGGB";
				String masterDarkName = darkFile.toString();
				if (isCancelled()) {return null;}
				for (int i = 0, i_max = dFrames.length; i < i_max; i++){
					if (isCancelled()) {return null;}
					final boolean match = ExecutorHub.frameTypeOf(((String)dFrames[i][1]).toString()).equals(TalbeVik.frameTypes[8]);
					if (match) {
						if (masterDarkName.equals(((File)dFrames[i][2]).toString())) {
							final String myCFAstring = (String)dFrames[i][15];
							if (!myCFAstring.equals("no")) {
								isCFA = true;
								if (!myCFAstring.equals("yes")) {
									CFAtag = myCFAstring;
								}
							}
							break;
						}
					}
				}
			    masterDarkName = null; //clean up
			    if (huesDebayering) {
			    	isCFA = true;
			    	CFAtag = demosaicMode;
			    	if (CFAtag.equals(TalbeVik.bayerPatterns[0])) {CFAtag = "RGGB";}
			    }
			    if (isCancelled()) {return null;}
			    final MasterBiasAnalyser masterBiasAnalyser = new MasterBiasAnalyser(masterDark, isCFA ? "yes" : "no", CFAtag);
				ExecutorHub.analysisExecutor.submit(masterBiasAnalyser);
				while (!masterBiasAnalyser.isDone()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) { }
					if (isCancelled()) {
						masterBiasAnalyser.cancel(true);
						return null;
					}
				}
			    Object[][] masterDarkPropReport = null;
			    try {
			    	masterDarkPropReport = (Object[][])masterBiasAnalyser.get();
				}
				catch (InterruptedException ignore) {cancel(true);}
		        catch (java.util.concurrent.ExecutionException e) {cancel(true);}
				catch (java.util.concurrent.CancellationException e) {cancel(true);}
			    final double[] med = new double[masterDarkPropReport.length];
			    final double[] std = new double[masterDarkPropReport.length];
			    final double[] disp = new double[masterDarkPropReport.length];
			    for (int i = 0, i_max = masterDarkPropReport.length; i < i_max; i++) {
			    	med[i] = (double)masterDarkPropReport[i][1];
			    	std[i] = (double)masterDarkPropReport[i][2];
			    	disp[i] = (double)masterDarkPropReport[i][3];
			    }
			    masterDarkPropReport = null; //clean up
				masterDark[39] = med;
				masterDark[40] = std;
				masterDark[41] = disp;
				ConsoleWindow.writeLine("2) CALIBRATE: MasterDark analysed");
			}
			// Warns for each channel where the bias median is at least 2% above the dark median.
			// Example: bias 0.0510 against dark 0.0500 gives 0.0510 >= 1.02 * 0.0500 = 0.0510, so
			// it warns; bias 0.0509 does not. The loop runs over the bias channels, so the dark
			// must have at least as many.
			if ((darkFile != null) && (biasFile != null)) {
				final double[] med_1 = (double[])masterBias[39];
				final double[] med_2 = (double[])masterDark[39];
				boolean print = false;
				for (int i = 0, i_max = med_1.length; i < i_max; i++) {
					print = med_1[i] >= 1.02 * med_2[i];
					if (print) {
						ConsoleWindow.writeLine("2) CALIBRATE: WARNING !!! we have detected a possible sensor offset issue between the MasterBias and the Masterdark !" + System.lineSeparator() + 
								"2) CALIBRATE: WARNING !!! the MasterBias has a median value of: " + NumberFormatter.format(med_1[i], 10) + " for channel " + (int)(i + 1) + System.lineSeparator() + 
								"2) CALIBRATE: WARNING !!! the MasterDark has a median value of: " + NumberFormatter.format(med_2[i], 10) + " for channel " + (int)(i + 1) + System.lineSeparator() + 
								"2) CALIBRATE: WARNING !!! normally, the median value of the MasterDark should be the same or larger than the median value of the MasterBias" + System.lineSeparator() + 
								"2) CALIBRATE: WARNING !!! because a dark should always contain the entire bias signal plus the dark current and possible amp glow signals" + System.lineSeparator() + 
								"2) CALIBRATE: WARNING !!! some CMOS sensors however exhibit this behaviour due to CMOS technology.");
					}
				}
			}
			// frameWidth and frameHeight now come from the dark; the mismatch test below repeats
			// the bias check for this master.
			lastDarkFile = darkFile;
			frameWidth = ((BufferedImage)masterDark[1]).getWidth();
			frameHeight = ((BufferedImage)masterDark[1]).getHeight();
			darkChannels = ((BufferedImage)masterDark[1]).getRaster().getNumBands();
			pixelCount = frameWidth * frameHeight;
			if ((frameWidth != lightWidth) | (frameHeight != lightHeight)) {
				final JTextArea msg = new JTextArea();
				msg.append(" Dark calibration is not possible due to different frame dimensions" + System.lineSeparator());
				msg.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
				msg.append(" the calibration frame has a dimension of: " + frameWidth + " x " + frameHeight + System.lineSeparator());
				new ErrorDialog().showMessage(msg);
		        dFrames = null; //clean up
				return null;
			}
		}
		if (isCancelled()) {return null;}
		setProgress(10);
		if (flatFile != null) {
			// Flat import uses frame type frameTypes[7] and likewise resets the shared pedestal
			// when a new flat is chosen.
			if (flatFile != lastFlatFile) {
				masterFlat = null;
				LightFrameCalibrator.pedestalLevel = 0.0;
				if (this.adaptivePedestal) {
					String msg = "2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0";
					ConsoleWindow.writeLine(msg);
				}
				LightFrameCalibrator.pedestalAdjustments = 0;
				String demosaicMode = (String)TalbeVik.bayerPatternComboBox.getItemAt(TalbeVik.bayerPatternComboBox.getSelectedIndex());
				boolean huesDebayering = false;
				if (TalbeVik.forceBayerCfaCheckBox.isSelected()) {huesDebayering = true;}
				final FrameInput maSImporter = new FrameInput(flatName, "rawLinearImage", true, flatFile, 1, 1, 1, false, frameTag, demosaicMode, huesDebayering, false, false, null, null, false, null, null, false, null, null, false, null, null, false, (Object[][][])null, 0, noSubstitutions, defaultMode, null, false, false, false, 1, 1, null, false, ExecutorHub.importOptions, null, null, null, "getComposition", false, 0, TalbeVik.frameTypes[7], false, null, false,
						linearCc, linearCc, false, 1, false, 1, false, 1);
				maSImporter.execute();
				while(!maSImporter.isDone()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) { }
					if (isCancelled()) {
						maSImporter.cancel(true);
						return null;
					}
				}
				try {
					masterFlat = (Object[])maSImporter.get();
				}
				catch (InterruptedException ignore) {cancel(true);}
		        catch (java.util.concurrent.ExecutionException e) {cancel(true);}
				catch (java.util.concurrent.CancellationException e) {cancel(true);}
				if (isCancelled()) {return null;}
			}
			// Slot 5 caches the per-channel flat means; they are computed once per flat record,
			// per Bayer channel for CFA data and per band otherwise.
			if (masterFlat[5] == null) {
				String demosaicMode = (String)TalbeVik.bayerPatternComboBox.getItemAt(TalbeVik.bayerPatternComboBox.getSelectedIndex());
				boolean huesDebayering = false;
				if (TalbeVik.forceBayerCfaCheckBox.isSelected()) {huesDebayering = true;}
				ConsoleWindow.writeLine("2) CALIBRATE: analysing MasterFlat for normalization of flat-field correction...");
				if (isCancelled()) {return null;}
				boolean isCFA = false;
				String CFAtag = "RGGB";
				String masterFlatName = flatFile.toString();
				for (int i = 0, i_max = dFrames.length; i < i_max; i++){
					if (isCancelled()) {return null;}
					final boolean match = ExecutorHub.frameTypeOf(((String)dFrames[i][1]).toString()).equals(TalbeVik.frameTypes[7]);
					if (match) {
						if (masterFlatName.equals(((File)dFrames[i][2]).toString())) {
							final String myCFAstring = (String)dFrames[i][15];
							if (!myCFAstring.equals("no")) {
								isCFA = true;
								if (!myCFAstring.equals("yes")) {
									CFAtag = myCFAstring;
								}
							}
							break;
						}
					}
				}
			    masterFlatName = null; //clean up
			    if (huesDebayering) {
			    	isCFA = true;
			    	CFAtag = demosaicMode;
			    	if (CFAtag.equals(TalbeVik.bayerPatterns[0])) {CFAtag = "RGGB";}
			    }
			    if (isCancelled()) {return null;}
			    double[] normalization = null;
			    if (isCFA) {
			    	normalization = CalibrationTask.computeBayerChannelMeans((BufferedImage)masterFlat[1], CFAtag);
			    } else if (!isCFA) {
			    	normalization = CalibrationTask.computeChannelMeans((BufferedImage)masterFlat[1]);
			    }
				masterFlat[5] = normalization;
				normalization = null; //clean up
			}
			// flatChannelScale is taken from the cache whether it was just computed or reused.
			flatChannelScale = (double[])masterFlat[5];
			if (isCancelled()) {return null;}
			lastFlatFile = flatFile;
			frameWidth = ((BufferedImage)masterFlat[1]).getWidth();
			frameHeight = ((BufferedImage)masterFlat[1]).getHeight();
			flatChannels = ((BufferedImage)masterFlat[1]).getRaster().getNumBands();
			pixelCount = frameWidth * frameHeight;
			if ((frameWidth != lightWidth) | (frameHeight != lightHeight)) {
				final JTextArea msg = new JTextArea();
				msg.append(" Flat field calibration is not possible due to different frame dimensions" + System.lineSeparator());
				msg.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
				msg.append(" the calibration frame has a dimension of: " + frameWidth + " x " + frameHeight + System.lineSeparator());
				new ErrorDialog().showMessage(msg);
			    dFrames = null; //clean up
				return null;
			}
			// One flat value is needed per light band; any other count ends calibration with an
			// error dialog.
			if (!(flatChannelScale.length == lightChannels)) {
				final JTextArea msg = new JTextArea();
				msg.append(" Flat field calibration is not possible" + System.lineSeparator());
				msg.append(" The masterflat and the light frame aren't compatible" + System.lineSeparator());
				msg.append(" The masterflat has " + flatChannelScale.length + " channels and " + System.lineSeparator()); 
				msg.append(" the light frame has " + lightChannels + " channels." + System.lineSeparator() + System.lineSeparator());
				msg.append(" Perhaps you forgot to enable FORCE BAYER CFA in" + System.lineSeparator());
				msg.append(" 0) RAW/FITS to tell APP that this is color data?" + System.lineSeparator());
				new ErrorDialog().showMessage(msg);
			    dFrames = null; //clean up
				return null;
			}
		}
		if (isCancelled()) {return null;}
		setProgress(20);
		if (badPixelFile != null) {
			// Bad pixel maps use frame type frameTypes[6]; changing one leaves the pedestal state
			// alone.
			if (badPixelFile != lastBadPixelFile) {
				badPixelMap = null;
				String demosaicMode = (String)TalbeVik.bayerPatternComboBox.getItemAt(TalbeVik.bayerPatternComboBox.getSelectedIndex());
				boolean huesDebayering = false;
				if (TalbeVik.forceBayerCfaCheckBox.isSelected()) {huesDebayering = true;}
				final FrameInput maSImporter = new FrameInput(badPixelName, "rawLinearImage", true, badPixelFile, 1, 1, 1, false, frameTag, demosaicMode, huesDebayering, false, false, null, null, false, null, null, false, null, null, false, null, null, false, (Object[][][])null, 0, noSubstitutions, defaultMode, null, false, false, false, 1, 1, null, false, ExecutorHub.importOptions, null, null, null, "getComposition", false, 0, TalbeVik.frameTypes[6], false, null, false,
						linearCc, linearCc, false, 1, false, 1, false, 1);
				maSImporter.execute();
				while(!maSImporter.isDone()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) { }
					if (isCancelled()) {
						maSImporter.cancel(true);
						return null;
					}
				}
				try {
					badPixelMap = (Object[])maSImporter.get();
				}
				catch (InterruptedException ignore) {cancel(true);}
		        catch (java.util.concurrent.ExecutionException e) {cancel(true);}
				catch (java.util.concurrent.CancellationException e) {cancel(true);}
				if (isCancelled()) {return null;}
			}
			// Unlike the other masters, no analysis step is needed; only the size check follows.
			lastBadPixelFile = badPixelFile;
			frameWidth = ((BufferedImage)badPixelMap[1]).getWidth();
			frameHeight = ((BufferedImage)badPixelMap[1]).getHeight();
			pixelCount = frameWidth * frameHeight;
			badPixelChannels = ((BufferedImage)badPixelMap[1]).getRaster().getNumBands();
			if ((frameWidth != lightWidth) | (frameHeight != lightHeight)) {
				final JTextArea msg = new JTextArea();
				msg.append(" BPM calibration is not possible due to different frame dimensions" + System.lineSeparator());
				msg.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
				msg.append(" the calibration frame has a dimension of: " + frameWidth + " x " + frameHeight + System.lineSeparator());
				new ErrorDialog().showMessage(msg);
			    dFrames = null; //clean up
				return null;
			}
		}
		if (isCancelled()) {return null;}
		setProgress(25);
		// Float mode is switched on when the light or any loaded master already stores floats.
		if (((BufferedImage)lightFrame[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {floatPrecision = true;}
		if (biasFile != null) {if (masterBias != null) {if (((BufferedImage)masterBias[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {floatPrecision = true;}}}
		if (darkFile != null) {if (masterDark != null) {if (((BufferedImage)masterDark[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {floatPrecision = true;}}}
		if (flatFile != null) {if (masterFlat != null) {if (((BufferedImage)masterFlat[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {floatPrecision = true;}}}
		if (floatPrecision) {
			ConsoleWindow.writeLine("2) CALIBRATE: performing calibration in 32bits normalized floats...");
			// bitDepth counts reasons to convert: a non-float buffer, or a normalization other
			// than 1. Either one alone triggers conversion to TYPE_FLOAT with normalization 1.
			int bitDepth = 0;
			if (((BufferedImage)lightFrame[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) {
				bitDepth++;
			}
			if (StatsUtil.normalizationOf(lightFrame) != 1.0) {
				bitDepth++;
			}
			if (bitDepth != 0) {
				ConsoleWindow.writeLine("2) CALIBRATE: converting data to 32bits normalized floats...");
				// The conversion runs on the shared conversion executor and is polled every 100 ms
				// like the imports.
				final ObjectConverterWorker smallConverter = new ObjectConverterWorker(lightFrame, DataBuffer.TYPE_FLOAT, 1, true, false);
				ExecutorHub.conversionExecutor.submit(smallConverter);
				while (!smallConverter.isDone()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) { }
					if (isCancelled()) {
						smallConverter.cancel(true);
						return null;
					}
				}
				try {
					// The converter returns the same record, converted in place, so slots 23, 48 and 49
					// still reach the caller's array.
					lightFrame = (Object[])smallConverter.get();
				}
				catch (InterruptedException ignore) {cancel(true);}
			    catch (java.util.concurrent.ExecutionException e) {
			        final String why = "ImageObjectConverterWorker";
			        ErrorReporter.report(e, why);
			        cancel(true);
			    }
			    catch (java.util.concurrent.CancellationException e) {cancel(true);}
				// The light's normalization is read again after conversion so later steps see the
				// converted value.
				lightNormalization = StatsUtil.normalizationOf(lightFrame);
			}
			// Converted masters replace the static cached records, so later lights that reuse them
			// skip conversion.
			if (biasFile != null) {
				if (masterBias != null) {
					bitDepth = 0;
					if (((BufferedImage)masterBias[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) {
						bitDepth++;
					}
					if (StatsUtil.normalizationOf(masterBias) != 1.0) {
						bitDepth++;
					}
					if (bitDepth != 0) {
						ConsoleWindow.writeLine("2) CALIBRATE: converting MasterBias to 32bits normalized floats...");
						
						final ObjectConverterWorker smallConverter = new ObjectConverterWorker(masterBias, DataBuffer.TYPE_FLOAT, 1, true, false);
						ExecutorHub.conversionExecutor.submit(smallConverter);
						while (!smallConverter.isDone()) {
							try {
								Thread.sleep(100);
							}
							catch (InterruptedException e) { }
							if (isCancelled()) {
								smallConverter.cancel(true);
								return null;
							}
						}
						try {
							masterBias = (Object[])smallConverter.get();
						}
						catch (InterruptedException ignore) {cancel(true);}
					    catch (java.util.concurrent.ExecutionException e) {
					        final String why = "ImageObjectConverterWorker";
					        ErrorReporter.report(e, why);
					        cancel(true);
					    }
					    catch (java.util.concurrent.CancellationException e) {cancel(true);}
					}
				}
			}
			if (darkFile != null) {
				if (masterDark != null) {
					bitDepth = 0;
					if (((BufferedImage)masterDark[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) {
						bitDepth++;
					}
					if (StatsUtil.normalizationOf(masterDark) != 1.0) {
						bitDepth++;
					}
					if (bitDepth != 0) {
						ConsoleWindow.writeLine("2) CALIBRATE: converting MasterDark to 32bits normalized floats...");
						final ObjectConverterWorker smallConverter = new ObjectConverterWorker(masterDark, DataBuffer.TYPE_FLOAT, 1, true, false);
						ExecutorHub.conversionExecutor.submit(smallConverter);
						while (!smallConverter.isDone()) {
							try {
								Thread.sleep(100);
							}
							catch (InterruptedException e) { }
							if (isCancelled()) {
								smallConverter.cancel(true);
								return null;
							}
						}
						try {
							masterDark = (Object[])smallConverter.get();
						}
						catch (InterruptedException ignore) {cancel(true);}
					    catch (java.util.concurrent.ExecutionException e) {
					        final String why = "ImageObjectConverterWorker";
					        ErrorReporter.report(e, why);
					        cancel(true);
					    }
					    catch (java.util.concurrent.CancellationException e) {cancel(true);}
					}
				}
			}
			if (flatFile != null) {
				if (masterFlat != null) {
					bitDepth = 0;
					if (((BufferedImage)masterFlat[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) {
						bitDepth++;
					}
					if (StatsUtil.normalizationOf(masterFlat) != 1.0) {
						bitDepth++;
					}
					if (bitDepth != 0) {
						ConsoleWindow.writeLine("2) CALIBRATE: converting MasterFlat to 32bits normalized floats...");
						final ObjectConverterWorker smallConverter = new ObjectConverterWorker(masterFlat, DataBuffer.TYPE_FLOAT, 1, true, false);
						ExecutorHub.conversionExecutor.submit(smallConverter);
						while (!smallConverter.isDone()) {
							try {
								Thread.sleep(100);
							}
							catch (InterruptedException e) { }
							if (isCancelled()) {
								smallConverter.cancel(true);
								return null;
							}
						}
						try {
							masterFlat = (Object[])smallConverter.get();
						}
						catch (InterruptedException ignore) {cancel(true);}
					    catch (java.util.concurrent.ExecutionException e) {
					        final String why = "ImageObjectConverterWorker";
					        ErrorReporter.report(e, why);
					        cancel(true);
					    }
					    catch (java.util.concurrent.CancellationException e) {cancel(true);}
					}
				}
			}
		}
		// One strip per configured thread. Example: height 1000 with 8 threads gives deltaStrip
		// 126 and strips [0,126), [126,252) up to [882,1000), the last one clamped to the frame
		// height.
		int nStrip = TalbeVik.threadCount;
		int deltaStrip = (int)(frameHeight / nStrip) + 1;
		int[][] stripSettings = new int[nStrip][2];
		for (int k = 0, k_max = nStrip; k < k_max; k++) {
			stripSettings[k][0] = k * deltaStrip;
			stripSettings[k][1] = k * deltaStrip + deltaStrip;
			if (stripSettings[k][1] > frameHeight) {stripSettings[k][1] = frameHeight;}
		}
		if (isCancelled()) {return null;}
		// Exactly one branch runs for each mix of bias, dark and flat; with none of them set, no
		// strip work happens and only the bad pixel and cosmetic steps below can change the light.
		if ((biasFile != null) && (darkFile == null) && (flatFile == null)) {
			/* BIAS CALIBRATION */
			boolean spawnWorker = true;
			// Adaptive pedestal loop. With adaptivePedestal false every pass marks it settled and
			// the loop stops after one pass. With it true at least two passes run: the loop ends
			// only once a pass clips 100 pixels or fewer, or three raises are done, and
			// pedestalSettled was already true.
			while (spawnWorker) {
				clippedPixelCount = 0;
				if (!this.adaptivePedestal) {
					this.pedestalSettled = true;
				}
				spawnWorker = false;
				BiasStripWorker[] biasStripWorker = new BiasStripWorker[nStrip];
				// Every strip worker gets this calibrator and its row range and runs on the shared
				// calibration executor.
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					biasStripWorker[t] = new BiasStripWorker(this, stripSettings[t][0], stripSettings[t][1]);
					TalbeVik.calibrationExecutor.submit(biasStripWorker[t]);
				}
				// Workers are awaited in order; progress is taken from strip 0 only and mapped
				// into 25 to 95, so progress 50 gives 25 + 35 = 60.
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					while (!biasStripWorker[t].isDone()) {
						try {
							Thread.sleep(50);
						}
						catch (InterruptedException e) {
							// An interrupt here cancels every unfinished strip and returns at
							// once, unlike the master import waits, which ignore interrupts.
							if (biasStripWorker != null) {
								for (int k = 0, k_max = biasStripWorker.length; k < k_max; k++) {
									if (biasStripWorker[k] != null) {
										if (!biasStripWorker[k].isDone()) {
											biasStripWorker[k].cancel(true);
										}
										biasStripWorker[k] = null;
									}
								}
								biasStripWorker = null;
							}
							return null;
						}
						if (t == 0) {
							double work = (double)biasStripWorker[t].getProgress();
							setProgress((int)(25.0 + work * 0.7));
							work = 0.0;
						}
					}
					// get rethrows a worker's failure; it cancels this calibrator so the check
					// below stops the remaining strips.
					try {
						biasStripWorker[t].get();
						biasStripWorker[t] = null;
					}
					catch (InterruptedException ignore) {cancel(true);}
				    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
					catch (java.util.concurrent.CancellationException e) {cancel(true);}
					if (isCancelled()) {
						if (biasStripWorker != null) {
							for (int k = 0, k_max = biasStripWorker.length; k < k_max; k++) {
								if (biasStripWorker[k] != null) {
									if (!biasStripWorker[k].isDone()) {
										biasStripWorker[k].cancel(true);
									}
									biasStripWorker[k] = null;
								}
							}
							biasStripWorker = null;
						}
						return null;
					}
				}
				biasStripWorker = null;
				if (adaptivePedestal) {
					// Raises the pedestal only after a pass clipped more than 100 pixels and fewer
					// than three raises were made; the count is static, so raises made for earlier
					// lights count as well.
					if ((pedestalAdjustments < 3) && (clippedPixelCount > 100)) {
						pedestalAdjustments++;
						double medianRange = 0.0;
						final double[] std = (double[])masterBias[40];
						final int nChannels_MasterBias = std.length;
						// Raise size is eight standard deviations: channel 0 for mono, channel 1
						// for three channels, the mean of channels 1 and 2 for four. Example: stds
						// 0.001, 0.002, 0.004, 0.001 give 8 * 0.003 = 0.024. Other channel counts
						// add 0 but still use up a raise.
						if (nChannels_MasterBias == 1) {
							medianRange = 8.0 * std[0];
						}
						else if (nChannels_MasterBias == 3) {
							medianRange = 8.0 * std[1];
						}
						else if (nChannels_MasterBias == 4) {
							medianRange = 8.0 * (std[1] + std[2]) / 2.0;
						}
						pedestalLevel += medianRange;
						String msg = "2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestalLevel, 10);
						ConsoleWindow.writeLine(msg);
						msg = null; //cleanup
						// After the third raise the loop runs one more pass and then stops,
						// whatever that pass clips.
						if (pedestalAdjustments == 3) {this.pedestalSettled = true;}
						spawnWorker = true;
					} else if (!this.pedestalSettled) {
						this.pedestalSettled = true;
						spawnWorker = true;
					} else {spawnWorker = false;}
				} else {spawnWorker = false;}
			}
		}
		else if ((biasFile == null) && (darkFile != null) && (flatFile == null)) {
			/* DARK CALIBRATION */
			boolean spawnWorker = true;
			while (spawnWorker) {
				clippedPixelCount = 0;
				if (!this.adaptivePedestal) {
					this.pedestalSettled = true;
				}
				spawnWorker = false;
				DarkStripWorker[] darkStripWorker = new DarkStripWorker[nStrip];
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					darkStripWorker[t] = new DarkStripWorker(this, stripSettings[t][0], stripSettings[t][1]);
					TalbeVik.calibrationExecutor.submit(darkStripWorker[t]);
				}
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					while (!darkStripWorker[t].isDone()) {
						try {
							Thread.sleep(50);
						}
						catch (InterruptedException e) {
							if (darkStripWorker != null) {
								for (int k = 0, k_max = darkStripWorker.length; k < k_max; k++) {
									if (darkStripWorker[k] != null) {
										if (!darkStripWorker[k].isDone()) {
											darkStripWorker[k].cancel(true);
										}
										darkStripWorker[k] = null;
									}
								}
								darkStripWorker = null;
							}
							return null;
						}
						if (t == 0) {
							double work = (double)darkStripWorker[t].getProgress();
							setProgress((int)(25.0 + work * 0.7));
							work = 0.0;
						}
					}
					try {
						darkStripWorker[t].get();
						darkStripWorker[t] = null;
					}
					catch (InterruptedException ignore) {cancel(true);}
				    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
					catch (java.util.concurrent.CancellationException e) {cancel(true);}
					if (isCancelled()) {
						if (darkStripWorker != null) {
							for (int k = 0, k_max = darkStripWorker.length; k < k_max; k++) {
								if (darkStripWorker[k] != null) {
									if (!darkStripWorker[k].isDone()) {
										darkStripWorker[k].cancel(true);
									}
									darkStripWorker[k] = null;
								}
							}
							darkStripWorker = null;
						}
						return null;
					}
				}
				darkStripWorker = null;
				if (adaptivePedestal) {
					if ((pedestalAdjustments < 3) && (clippedPixelCount > 100)) {
						pedestalAdjustments++;
						double medianRange = 0.0;
						final double[] std = (double[])masterDark[40];
						final int nChannels_MasterDark = std.length;
						if (nChannels_MasterDark == 1) {
							medianRange = 8.0 * std[0];
						}
						else if (nChannels_MasterDark == 3) {
							medianRange = 8.0 * std[1];
						}
						else if (nChannels_MasterDark == 4) {
							medianRange = 8.0 * (std[1] + std[2]) / 2.0;
						}
						pedestalLevel += medianRange;
						String msg = "2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestalLevel, 10);
						ConsoleWindow.writeLine(msg);
						msg = null; //cleanup
						if (pedestalAdjustments == 3) {this.pedestalSettled = true;}
						spawnWorker = true;
					} else if (!this.pedestalSettled) {
						this.pedestalSettled = true;
						spawnWorker = true;
					} else {spawnWorker = false;}
				} else {spawnWorker = false;}
			}
		}
		else if ((biasFile != null) && (darkFile != null) && (flatFile == null)) {
			/* BIAS AND DARK CALIBRATION */
			double[] pedestal = precomputedPedestal;
			// With a supplied curve no estimate is made; otherwise the curve stays null unless
			// estimation is requested.
			pedestalCurve = precomputedPedestal;
			// Estimation needs the dark's slots 17 and 18 to hold Doubles, and uses medians from
			// both masters plus the dark's slot 41 values.
			if (this.estimatePedestal && (this.precomputedPedestal == null)) {
				final double[] MedianBias = (double[])masterBias[39];
				final double[] MedianDark = (double[])masterDark[39];
				final double[] StdDark = (double[])masterDark[41];
				final double ScaleFactor = (double)masterDark[17];
				final double dT = (double)masterDark[18];
				// The estimator runs on the calibration executor; interrupting the wait cancels it
				// and ends calibration.
				PedestalEstimator estimator = new PedestalEstimator(this, MedianBias, MedianDark, StdDark, dT, this.pedestalParamA, ScaleFactor, this.pedestalParamB);
				TalbeVik.calibrationExecutor.submit(estimator);
				while (!estimator.isDone()) {
					try {
						Thread.sleep(50);
					}
					catch (InterruptedException e) {
						if (estimator != null) {
							if (!estimator.isDone()) {
								estimator.cancel(true);
							}
							estimator = null;
						}
						return null;
					}
				}
				// If the estimator fails, this calibrator is cancelled, but the strip loop below
				// still starts with the pedestal variable unchanged.
				try {
					pedestal = (double[])estimator.get();
				}
				catch (InterruptedException ignore) {cancel(true);}
			    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
				catch (java.util.concurrent.CancellationException e) {cancel(true);}
				estimator = null;
				pedestalCurve = pedestal;
			}
			boolean spawnWorker = true;
			while (spawnWorker) {
				clippedPixelCount = 0;
				if (!this.adaptivePedestal) {
					this.pedestalSettled = true;
				}
				spawnWorker = false;
			BiasDarkStripWorker[] biasDarkStripWorker = new BiasDarkStripWorker[nStrip];
			for (int t = 0, t_max = nStrip; t < t_max; t++) {
				// Every strip receives the same pedestal array and the estimatePedestal flag.
				biasDarkStripWorker[t] = new BiasDarkStripWorker(this, stripSettings[t][0], stripSettings[t][1], this.estimatePedestal, pedestal);
				TalbeVik.calibrationExecutor.submit(biasDarkStripWorker[t]);
			}
			for (int t = 0, t_max = nStrip; t < t_max; t++) {
				while (!biasDarkStripWorker[t].isDone()) {
					try {
						Thread.sleep(50);
					}
					catch (InterruptedException e) {
						if (biasDarkStripWorker != null) {
							for (int k = 0, k_max = biasDarkStripWorker.length; k < k_max; k++) {
								if (biasDarkStripWorker[k] != null) {
									if (!biasDarkStripWorker[k].isDone()) {
										biasDarkStripWorker[k].cancel(true);
									}
									biasDarkStripWorker[k] = null;
								}
							}
							biasDarkStripWorker = null;
						}
						return null;
					}
					if (t == 0) {
						double work = (double)biasDarkStripWorker[t].getProgress();
						setProgress((int)(25.0 + work * 0.7));
						work = 0.0;
					}
				}
				try {
					biasDarkStripWorker[t].get();
					biasDarkStripWorker[t] = null;
				}
				catch (InterruptedException ignore) {cancel(true);}
			    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
				catch (java.util.concurrent.CancellationException e) {cancel(true);}
				if (isCancelled()) {
					if (biasDarkStripWorker != null) {
						for (int k = 0, k_max = biasDarkStripWorker.length; k < k_max; k++) {
							if (biasDarkStripWorker[k] != null) {
								if (!biasDarkStripWorker[k].isDone()) {
									biasDarkStripWorker[k].cancel(true);
								}
								biasDarkStripWorker[k] = null;
							}
						}
						biasDarkStripWorker = null;
					}
					return null;
				}
			}
		    biasDarkStripWorker = null;
			// Bias plus dark raises are sized from the dark's standard deviations.
			if (adaptivePedestal) {
				if ((pedestalAdjustments < 3) && (clippedPixelCount > 100)) {
					pedestalAdjustments++;
					double medianRange = 0.0;
					final double[] std = (double[])masterDark[40];
					final int nChannels_MasterDark = std.length;
					if (nChannels_MasterDark == 1) {
						medianRange = 8.0 * std[0];
					}
					else if (nChannels_MasterDark == 3) {
						medianRange = 8.0 * std[1];
					}
					else if (nChannels_MasterDark == 4) {
						medianRange = 8.0 * (std[1] + std[2]) / 2.0;
					}
					pedestalLevel += medianRange;
					String msg = "2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestalLevel, 10);
					ConsoleWindow.writeLine(msg);
					msg = null; //cleanup
					if (pedestalAdjustments == 3) {this.pedestalSettled = true;}
					spawnWorker = true;
					} else if (!this.pedestalSettled) {
						this.pedestalSettled = true;
						spawnWorker = true;
				} else {spawnWorker = false;}
			} else {spawnWorker = false;}
			}
		    // Only the local reference is dropped; pedestalCurve keeps the array for
		    // getPedestalCurve.
		    pedestal = null; //cleanup
		}
		else if ((biasFile == null) && (darkFile == null) && (flatFile != null)) {
			/* FLAT CALIBRATION */
			lightNormalization = StatsUtil.normalizationOf(lightFrame);
			// Every branch with a flat stores the light normalization in slot 23 before the strips
			// run.
			lightFrame[23] = lightNormalization;
			boolean spawnWorker = true;
			while (spawnWorker) {
				clippedPixelCount = 0;
				if (!this.adaptivePedestal) {
					this.pedestalSettled = true;
				}
				spawnWorker = false;
				FlatStripWorker[] flatStripWorker = new FlatStripWorker[nStrip];
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					flatStripWorker[t] = new FlatStripWorker(this, stripSettings[t][0], stripSettings[t][1]);
					TalbeVik.calibrationExecutor.submit(flatStripWorker[t]);
				}
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					while (!flatStripWorker[t].isDone()) {
						try {
							Thread.sleep(50);
						}
						catch (InterruptedException e) {
							if (flatStripWorker != null) {
								for (int k = 0, k_max = flatStripWorker.length; k < k_max; k++) {
									if (flatStripWorker[k] != null) {
										if (!flatStripWorker[k].isDone()) {
											flatStripWorker[k].cancel(true);
										}
										flatStripWorker[k] = null;
									}
								}
								flatStripWorker = null;
							}
							return null;
						}
						if (t == 0) {
							double work = (double)flatStripWorker[t].getProgress();
							setProgress((int)(25.0 + work * 0.7));
							work = 0.0;
						}
					}
					try {
						flatStripWorker[t].get();
						flatStripWorker[t] = null;
					}
					catch (InterruptedException ignore) {cancel(true);}
				    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
					catch (java.util.concurrent.CancellationException e) {cancel(true);}
					if (isCancelled()) {
						if (flatStripWorker != null) {
							for (int k = 0, k_max = flatStripWorker.length; k < k_max; k++) {
								if (flatStripWorker[k] != null) {
									if (!flatStripWorker[k].isDone()) {
										flatStripWorker[k].cancel(true);
									}
									flatStripWorker[k] = null;
								}
							}
							flatStripWorker = null;
						}
						return null;
					}
				}
				flatStripWorker = null;
				if (adaptivePedestal) {
					// Raises here read masterDark, but with neither bias nor dark set the
					// constructor has already turned adaptivePedestal off.
					if ((pedestalAdjustments < 3) && (clippedPixelCount > 100)){
						pedestalAdjustments++;
						double medianRange = 0.0;
						final double[] std = (double[])masterDark[40];
						final int nChannels_MasterDark = std.length;
						if (nChannels_MasterDark == 1) {
							medianRange = 8.0 * std[0];
						}
						else if (nChannels_MasterDark == 3) {
							medianRange = 8.0 * std[1];
						}
						else if (nChannels_MasterDark == 4) {
							medianRange = 8.0 * (std[1] + std[2]) / 2.0;
						}
						pedestalLevel += medianRange;
						String msg = "2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestalLevel, 10);
						ConsoleWindow.writeLine(msg);
						msg = null; //cleanup
						if (pedestalAdjustments == 3) {this.pedestalSettled = true;}
						spawnWorker = true;
					} else if (!this.pedestalSettled) {
						this.pedestalSettled = true;
						spawnWorker = true;
					} else {spawnWorker = false;}
				} else {spawnWorker = false;}
			}
			// flatChannelScale is dropped after use; the cached value stays in masterFlat[5].
			flatChannelScale = null; //cleanup
		}
		else if ((biasFile != null) && (darkFile == null) && (flatFile != null)) {
			/* BIAS AND FLAT CALIBRATION */
			lightNormalization = StatsUtil.normalizationOf(lightFrame);
			// Same slot 23 write as in the flat-only branch.
			lightFrame[23] = lightNormalization;
			boolean spawnWorker = true;
			while (spawnWorker) {
				clippedPixelCount = 0;
				if (!this.adaptivePedestal) {
					this.pedestalSettled = true;
				}
				spawnWorker = false;
				BiasFlatStripWorker[] flatBiasStripWorker = new BiasFlatStripWorker[nStrip];
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					flatBiasStripWorker[t] = new BiasFlatStripWorker(this, stripSettings[t][0], stripSettings[t][1]);
					TalbeVik.calibrationExecutor.submit(flatBiasStripWorker[t]);
				}
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					while (!flatBiasStripWorker[t].isDone()) {
						try {
							Thread.sleep(50);
						}
						catch (InterruptedException e) {
							if (flatBiasStripWorker != null) {
								for (int k = 0, k_max = flatBiasStripWorker.length; k < k_max; k++) {
									if (flatBiasStripWorker[k] != null) {
										if (!flatBiasStripWorker[k].isDone()) {
											flatBiasStripWorker[k].cancel(true);
										}
										flatBiasStripWorker[k] = null;
									}
								}
								flatBiasStripWorker = null;
							}
							return null;
						}
						if (t == 0) {
							double work = (double)flatBiasStripWorker[t].getProgress();
							setProgress((int)(25.0 + work * 0.7));
							work = 0.0;
						}
					}
					try {
						flatBiasStripWorker[t].get();
						flatBiasStripWorker[t] = null;
					}
					catch (InterruptedException ignore) {cancel(true);
				    }
				    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
					catch (java.util.concurrent.CancellationException e) {cancel(true);}
					if (isCancelled()) {
						if (flatBiasStripWorker != null) {
							for (int k = 0, k_max = flatBiasStripWorker.length; k < k_max; k++) {
								if (flatBiasStripWorker[k] != null) {
									if (!flatBiasStripWorker[k].isDone()) {
										flatBiasStripWorker[k].cancel(true);
									}
									flatBiasStripWorker[k] = null;
								}
							}
							flatBiasStripWorker = null;
						}
						return null;
					}
				}
				flatBiasStripWorker = null;
				if (adaptivePedestal) {
					if ((pedestalAdjustments < 3) && (clippedPixelCount > 100)) {
						pedestalAdjustments++;
						double medianRange = 0.0;
						// With bias and flat but no dark, raises are sized from the bias's
						// standard deviations.
						final double[] std = (double[])masterBias[40];
						final int nChannels_MasterBias = std.length;
						if (nChannels_MasterBias == 1) {
							medianRange = 8.0 * std[0];
						}
						else if (nChannels_MasterBias == 3) {
							medianRange = 8.0 * std[1];
						}
						else if (nChannels_MasterBias == 4) {
							medianRange = 8.0 * (std[1] + std[2]) / 2.0;
						}
						pedestalLevel += medianRange;
						String msg = "2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestalLevel, 10);
						ConsoleWindow.writeLine(msg);
						msg = null; //cleanup
						if (pedestalAdjustments == 3) {this.pedestalSettled = true;}
						spawnWorker = true;
					} else if (!this.pedestalSettled) {
						this.pedestalSettled = true;
						spawnWorker = true;
					} else {spawnWorker = false;}
				} else {spawnWorker = false;}
			}
			flatChannelScale = null; //cleanup
		}
		else if ((biasFile == null) && (darkFile != null) && (flatFile != null)) {
			/* DARK AND FLAT CALIBRATION */
			lightNormalization = StatsUtil.normalizationOf(lightFrame);
			// Same slot 23 write; this branch sizes raises from the dark.
			lightFrame[23] = lightNormalization;
			boolean spawnWorker = true;
			while (spawnWorker) {
				clippedPixelCount = 0;
				if (!this.adaptivePedestal) {
					this.pedestalSettled = true;
				}
				spawnWorker = false;
				DarkFlatStripWorker[] darkFlatStripWorker = new DarkFlatStripWorker[nStrip];
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					darkFlatStripWorker[t] = new DarkFlatStripWorker(this, stripSettings[t][0], stripSettings[t][1]);
					TalbeVik.calibrationExecutor.submit(darkFlatStripWorker[t]);
				}
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					while (!darkFlatStripWorker[t].isDone()) {
						try {
							Thread.sleep(50);
						}
						catch (InterruptedException e) {
							if (darkFlatStripWorker != null) {
								for (int k = 0, k_max = darkFlatStripWorker.length; k < k_max; k++) {
									if (darkFlatStripWorker[k] != null) {
										if (!darkFlatStripWorker[k].isDone()) {
											darkFlatStripWorker[k].cancel(true);
										}
										darkFlatStripWorker[k] = null;
									}
								}
								darkFlatStripWorker = null;
							}
							return null;
						}
						if (t == 0) {
							double work = (double)darkFlatStripWorker[t].getProgress();
							setProgress((int)(25.0 + work * 0.7));
							work = 0.0;
						}
					}
					try {
						darkFlatStripWorker[t].get();
						darkFlatStripWorker[t] = null;
					}
					catch (InterruptedException ignore) {cancel(true);}
				    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
					catch (java.util.concurrent.CancellationException e) {cancel(true);}
					if (isCancelled()) {
						if (darkFlatStripWorker != null) {
							for (int k = 0, k_max = darkFlatStripWorker.length; k < k_max; k++) {
								if (darkFlatStripWorker[k] != null) {
									if (!darkFlatStripWorker[k].isDone()) {
										darkFlatStripWorker[k].cancel(true);
									}
									darkFlatStripWorker[k] = null;
								}
							}
							darkFlatStripWorker = null;
						}
						return null;
					}
				}
				darkFlatStripWorker = null;
				if (adaptivePedestal) {
					if ((pedestalAdjustments < 3) && (clippedPixelCount > 100)) {
						pedestalAdjustments++;
						double medianRange = 0.0;
						final double[] std = (double[])masterDark[40];
						final int nChannels_MasterDark = std.length;
						if (nChannels_MasterDark == 1) {
							medianRange = 8.0 * std[0];
						}
						else if (nChannels_MasterDark == 3) {
							medianRange = 8.0 * std[1];
						}
						else if (nChannels_MasterDark == 4) {
							medianRange = 8.0 * (std[1] + std[2]) / 2.0;
						}
						pedestalLevel += medianRange;
						String msg = "2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestalLevel, 10);
						ConsoleWindow.writeLine(msg);
						msg = null; //cleanup
						if (pedestalAdjustments == 3) {this.pedestalSettled = true;}
						spawnWorker = true;
					} else if (!this.pedestalSettled) {
						this.pedestalSettled = true;
						spawnWorker = true;
					} else {spawnWorker = false;}
				} else {spawnWorker = false;}
			}
			flatChannelScale = null; //cleanup
		}
		else if ((biasFile != null) && (darkFile != null) && (flatFile != null)) {
			/* BIAS AND DARK AND FLAT CALIBRATION */
			lightNormalization = StatsUtil.normalizationOf(lightFrame);
			// The full branch combines the slot 23 write, the optional pedestal estimate and
			// dark-based raises.
			lightFrame[23] = lightNormalization;
			double[] pedestal = precomputedPedestal;
			pedestalCurve = precomputedPedestal;
			// Same estimation rule as in the bias plus dark branch.
			if (this.estimatePedestal && (this.precomputedPedestal == null)) {
				final double[] MedianBias = (double[])masterBias[39];
				final double[] MedianDark = (double[])masterDark[39];
				final double[] StdDark = (double[])masterDark[41];
				final double ScaleFactor = (double)masterDark[17];
				final double dT = (double)masterDark[18];
				PedestalEstimator estimator = new PedestalEstimator(this, MedianBias, MedianDark, StdDark, dT, this.pedestalParamA, ScaleFactor, this.pedestalParamB);
				TalbeVik.calibrationExecutor.submit(estimator);
				while (!estimator.isDone()) {
					try {
						Thread.sleep(50);
					}
					catch (InterruptedException e) {
						if (estimator != null) {
							if (!estimator.isDone()) {
								estimator.cancel(true);
							}
							estimator = null;
						}
						return null;
					}
				}
				try {
					pedestal = (double[])estimator.get();
				}
				catch (InterruptedException ignore) {cancel(true);}
			    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
				catch (java.util.concurrent.CancellationException e) {cancel(true);}
				estimator = null;
				pedestalCurve = pedestal;
			}
			boolean spawnWorker = true;
			while (spawnWorker) {
				clippedPixelCount = 0;
				if (!this.adaptivePedestal) {
					this.pedestalSettled = true;
				}
				spawnWorker = false;
				FullStripWorker[] fullStripWorker = new FullStripWorker[nStrip];
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					// Full-calibration strips get the same pedestal arguments as the bias plus
					// dark strips.
					fullStripWorker[t] = new FullStripWorker(this, stripSettings[t][0], stripSettings[t][1], this.estimatePedestal, pedestal);
					TalbeVik.calibrationExecutor.submit(fullStripWorker[t]);
				}
				for (int t = 0, t_max = nStrip; t < t_max; t++) {
					while (!fullStripWorker[t].isDone()) {
						try {
							Thread.sleep(50);
						}
						catch (InterruptedException e) {
							if (fullStripWorker != null) {
								for (int k = 0, k_max = fullStripWorker.length; k < k_max; k++) {
									if (fullStripWorker[k] != null) {
										if (!fullStripWorker[k].isDone()) {
											fullStripWorker[k].cancel(true);
										}
										fullStripWorker[k] = null;
									}
								}
								fullStripWorker = null;
							}
							return null;
						}
						if (t == 0) {
							double work = (double)fullStripWorker[t].getProgress();
							setProgress((int)(25.0 + work * 0.7));
							work = 0.0;
						}
					}
					try {
						fullStripWorker[t].get();
						fullStripWorker[t] = null;
					}
					catch (InterruptedException ignore) {cancel(true);}
				    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
					catch (java.util.concurrent.CancellationException e) {cancel(true);}
					if (isCancelled()) {
						if (fullStripWorker != null) {
							for (int k = 0, k_max = fullStripWorker.length; k < k_max; k++) {
								if (fullStripWorker[k] != null) {
									if (!fullStripWorker[k].isDone()) {
										fullStripWorker[k].cancel(true);
									}
									fullStripWorker[k] = null;
								}
							}
							fullStripWorker = null;
						}
						return null;
					}
				}
				fullStripWorker = null;
				if (adaptivePedestal) {
					if ((pedestalAdjustments < 3) && (clippedPixelCount > 100)) {
						pedestalAdjustments++;
						double medianRange = 0.0;
						final double[] std = (double[])masterDark[40];
						final int nChannels_MasterDark = std.length;
						if (nChannels_MasterDark == 1) {
							medianRange = 8.0 * std[0];
						}
						else if (nChannels_MasterDark == 3) {
							medianRange = 8.0 * std[1];
						}
						else if (nChannels_MasterDark == 4) {
							medianRange = 8.0 * (std[1] + std[2]) / 2.0;
						}
						pedestalLevel += medianRange;
						String msg = "2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestalLevel, 10);
						ConsoleWindow.writeLine(msg);
						msg = null; //cleanup
						if (pedestalAdjustments == 3) {this.pedestalSettled = true;}
						spawnWorker = true;
					} else if (!this.pedestalSettled) {
						this.pedestalSettled = true;
						spawnWorker = true;
					} else {spawnWorker = false;}
				} else {spawnWorker = false;}
			}
		    pedestal = null; //cleanup
			flatChannelScale = null; //cleanup
		}
		// Bad pixel correction runs after the strip calibration, on every band of the light, using
		// band 0 of the map for all of them.
		if (badPixelFile != null) {
			pixelSamples = new int[pixelCount];
			((BufferedImage)badPixelMap[1]).getRaster().getSamples(0, 0, frameWidth, frameHeight, 0, pixelSamples);
			// Worked numbers: sigma 12 gives ceil(24) = 24, made odd as 25, so radius and centre
			// are (25 - 1) / 2 = 12.
			kernelSigma = 12;
			kernelSize = (int)Math.ceil(2.0 * kernelSigma);
			if ((kernelSize & 1) == 0) {kernelSize += 1;}
			// Integer division happens before the value is stored in the double field.
			kernelRadius = (kernelSize - 1) / 2;
			kernelCenter = (kernelSize - 1) / 2;
			// The kernel must exist before any ChannelSmoothWorker starts.
			buildKernel(kernelSigma);
			if (isCancelled()) {return null;}
			// The map is applied only when its band count equals the light's or is 1; any other
			// count leaves the light untouched.
			if (badPixelChannels == lightChannels) {
				for (int k = 0, k_max = lightChannels; k < k_max; k++) {
					// Each band gets a fresh channelSamples buffer, which every strip worker of
					// that band shares; it is written back only after all strips finish.
					channelSamples = new double[pixelCount];
					((BufferedImage)lightFrame[1]).getRaster().getSamples(0, 0, frameWidth, frameHeight, k, channelSamples);
					ChannelSmoothWorker[] smootherWorkers = new ChannelSmoothWorker[nStrip];
					for (int t = 0, t_max = nStrip; t < t_max; t++) {
						smootherWorkers[t] = new ChannelSmoothWorker(this, stripSettings[t][0], stripSettings[t][1]);
						TalbeVik.calibrationExecutor.submit(smootherWorkers[t]);
					}
					for (int t = 0, t_max = nStrip; t < t_max; t++) {
						while (!smootherWorkers[t].isDone()) {
							try {
								Thread.sleep(50);
							}
							catch (InterruptedException e) {
								if (smootherWorkers != null) {
									for (int j = 0, j_max = smootherWorkers.length; j < j_max; j++) {
										if (smootherWorkers[j] != null) {
											if (!smootherWorkers[j].isDone()) {
												smootherWorkers[j].cancel(true);
											}
											smootherWorkers[j] = null;
										}
									}
									smootherWorkers = null;
								}
								return null;
							}
							if (t == 0) {
								// Maps the progress of channel k into the 25..95 band. For
								// example, 3 channels, k = 1 and worker progress 50 give 25 + 23.3
								// + 11.7, which is about 60.
								double work = (k / (double)lightChannels) * 70.0;
								double work1 = (double)smootherWorkers[t].getProgress();
								double work2 = (work1 / (double)lightChannels) * 0.7;
								setProgress((int)(25.0 + work + work2));
								work = 0.0;
								work1 = 0.0;
								work2 = 0.0;
							}
						}
						try {
							smootherWorkers[t].get();
							smootherWorkers[t] = null;
						}
						catch (InterruptedException ignore) {cancel(true);}
					    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
						catch (java.util.concurrent.CancellationException e) {cancel(true);}
						if (isCancelled()) {
							if (smootherWorkers != null) {
								for (int j = 0, j_max = smootherWorkers.length; j < j_max; j++) {
									if (smootherWorkers[j] != null) {
										if (!smootherWorkers[j].isDone()) {
											smootherWorkers[j].cancel(true);
										}
										smootherWorkers[j] = null;
									}
								}
								smootherWorkers = null;
							}
							return null;
						}
					}
					// The corrected band goes back into the raster before the next band is read.
					smootherWorkers = null;
					((BufferedImage)lightFrame[1]).getRaster().setSamples(0, 0, frameWidth, frameHeight, k, channelSamples);
					channelSamples = null;
				}
			} else if (badPixelChannels == 1) {
				// A single-band map is applied to each light band in turn; the steps match the
				// branch above.
				for (int k = 0, k_max = lightChannels; k < k_max; k++) {
					channelSamples = new double[pixelCount];
					((BufferedImage)lightFrame[1]).getRaster().getSamples(0, 0, frameWidth, frameHeight, k, channelSamples);
					ChannelSmoothWorker[] smootherWorkers = new ChannelSmoothWorker[nStrip];
					for (int t = 0, t_max = nStrip; t < t_max; t++) {
						smootherWorkers[t] = new ChannelSmoothWorker(this, stripSettings[t][0], stripSettings[t][1]);
						TalbeVik.calibrationExecutor.submit(smootherWorkers[t]);
					}
					for (int t = 0, t_max = nStrip; t < t_max; t++) {
						while (!smootherWorkers[t].isDone()) {
							try {
								Thread.sleep(50);
							}
							catch (InterruptedException e) {
								if (smootherWorkers != null) {
									for (int j = 0, j_max = smootherWorkers.length; j < j_max; j++) {
										if (smootherWorkers[j] != null) {
											if (!smootherWorkers[j].isDone()) {
												smootherWorkers[j].cancel(true);
											}
											smootherWorkers[j] = null;
										}
									}
									smootherWorkers = null;
								}
								return null;
							}
							if (t == 0) {
								double work = (k / (double)lightChannels) * 70.0;
								double work1 = (double)smootherWorkers[t].getProgress();
								double work2 = (work1 / (double)lightChannels) * 0.7;
								setProgress((int)(25.0 + work + work2));
								work = 0.0;
								work1 = 0.0;
								work2 = 0.0;
							}
						}
						try {
							smootherWorkers[t].get();
							smootherWorkers[t] = null;
						}
						catch (InterruptedException ignore) {cancel(true);}
					    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
						catch (java.util.concurrent.CancellationException e) {cancel(true);}
						if (isCancelled()) {
							if (smootherWorkers != null) {
								for (int j = 0, j_max = smootherWorkers.length; j < j_max; j++) {
									if (smootherWorkers[j] != null) {
										if (!smootherWorkers[j].isDone()) {
											smootherWorkers[j].cancel(true);
										}
										smootherWorkers[j] = null;
									}
								}
								smootherWorkers = null;
							}
							return null;
						}
					}
					smootherWorkers = null;
					((BufferedImage)lightFrame[1]).getRaster().setSamples(0, 0, frameWidth, frameHeight, k, channelSamples);
					channelSamples = null;
				}
			}
			// Large buffers are released once the bad pixel pass is done.
			channelSamples = null;
			pixelSamples = null;
			kernelWeights = null;
		}
		// Cosmetic correction runs when any of the three switches is on; the log lists all three
		// with their kappas.
		if (this.hotPixelEnabled | this.coldColumnEnabled | this.hotColumnEnabled) {
			String msg = "2) CALIBRATE: Cosmetic Correction: hot pixel correction disabled";
			if (this.hotPixelEnabled) {msg = "2) CALIBRATE: Cosmetic Correction: hot pixel correction enabled with kappa " + this.hotPixelKappa;}
			String msg_1 = "2) CALIBRATE: Cosmetic Correction: cold column correction disabled";
			if (this.coldColumnEnabled) {msg_1 = "2) CALIBRATE: Cosmetic Correction: cold column correction enabled with kappa " + this.coldColumnKappa;}
			String msg_2 = "2) CALIBRATE: Cosmetic Correction: hot column correction disabled";
			if (this.hotColumnEnabled) {msg_2 = "2) CALIBRATE: Cosmetic Correction: hot column correction enabled with kappa " + this.hotColumnKappa;}
			ConsoleWindow.writeLine("2) CALIBRATE: starting Cosmetic Correction..." + System.lineSeparator() + msg + System.lineSeparator() + msg_1 + System.lineSeparator() + msg_2);
			msg = null; //cleanup
			msg_1 = null; //cleanup
			msg_2 = null; //cleanup
			// The smoothing kernel is built again with the same sigma, since the bad pixel step
			// may not have run.
			kernelSigma = 12;
			kernelSize = (int)Math.ceil(2.0 * kernelSigma);
			if ((kernelSize & 1) == 0) {kernelSize += 1;}
			kernelRadius = (kernelSize - 1) / 2;
			kernelCenter = (kernelSize - 1) / 2;
			buildKernel(kernelSigma);
			// From here on sizes come from the light itself, not from a master.
			pixelCount = lightWidth * lightHeight;
			correctedHotPixels = 0;
			// Single-band data is corrected directly; multi-band data is corrected only when slot
			// 22 marks it as Bayer CFA.
			if (lightChannels == 1) {
				// mono data, so use methodology for mono data
				ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: monochrome data");
				// Aligns the fields the workers use with the light's geometry for this pass.
				badPixelChannels = lightChannels;
				frameWidth = lightWidth;
				frameHeight = lightHeight;
				pixelSamples = new int[pixelCount];
				// 127 marks a pixel as untouched.
				for (int w = 0; w < pixelCount; w++) {pixelSamples[w] = 127;}
				int frameCropHeight = lightHeight / 32;
				int ok = 0;
				int nHotPx = 0;
				int nHotEdgePx1 = 0;
				int nHotEdgePx2 = 0;
				int nColdPx = 0;
				int nColdEdgePx1 = 0;
				int nColdEdgePx2 = 0;
				double[][] processedFramePt = new double[1][1];
				channelSamples = new double[pixelCount];
				((BufferedImage)lightFrame[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, 0, channelSamples);
				boolean saveStats = false;
				ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: creating cosmetic Hot Pixel Map...");
				// Shares the hot pixel kappa through the static field before statistics are built.
				LightFrameCalibrator.sharedKappa = this.hotPixelKappa;
				final String[] hpThresh = new String[2];
				hpThresh[0] = TalbeVik.statisticsModes[1];
				String statsType = TalbeVik.statisticsTypes[0];
				final int nStrip_1 = 32;
				final int frameWidth_1 = lightWidth;
				final int frameHeigth_1 = lightHeight;
				// Builds a 32-strip sampling grid over the whole light; the estimator gets the
				// sample points and the grid geometry.
				Object[] geometryPack = GridBuilder.buildGrid(frameWidth_1, frameHeigth_1, nStrip_1, 0, saveStats);
				int[][] statsSample = (int[][])geometryPack[0];
				// Location and scale statistics are computed from band 0 with statisticsModes[1]
				// and statisticsTypes[0].
				final LocationScaleEstimator mapper_1 = new LocationScaleEstimator(null, channelSamples, hpThresh[0], statsType, true, nStrip_1, frameWidth_1, frameHeigth_1, false, 0, statsSample, saveStats);
				mapper_1.setGeometry(geometryPack);
				geometryPack = null; statsSample = null; //cleanup
				ExecutorHub.statisticsExecutor.submit(mapper_1);
				while (!mapper_1.isDone()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) { }
					if (isCancelled()) {
						mapper_1.cancel(true);
						return null;
					}
				}
				try {
					mapper_1.get();
				}
				catch (InterruptedException ignore) {cancel(true);}
			    catch (java.util.concurrent.ExecutionException e) {
			        final String why = "LokationAndScaleEstimateWorker";
			        ErrorReporter.report(e, why);
			        cancel(true);
			    }
			    catch (java.util.concurrent.CancellationException e) {cancel(true);}
				if (isCancelled()) {return null;}
				int[][] offsetsPt = null;
				// Result slot 0 holds the sample positions, slots 1 and 2 per-band medians and
				// deviations, and slots 3 to 8 six ints copied in order into thresholdFlags.
				Object[] statsReport = mapper_1.getResults();
				statsSample = (int[][])statsReport[0];
				double[][] medianStatsPt = (double[][])statsReport[1];
				double[][] stdStatsPt = (double[][])statsReport[2];
				// Workers receive the flags in the order 2, 3, 4, 5, 0, 1, as their constructors
				// take them.
				final int[] thresholdFlags = new int[6];
				thresholdFlags[0] = (int)statsReport[3];
				thresholdFlags[1] = (int)statsReport[4];
				thresholdFlags[2] = (int)statsReport[5];
				thresholdFlags[3] = (int)statsReport[6];
				thresholdFlags[4] = (int)statsReport[7];
				thresholdFlags[5] = (int)statsReport[8];
				// One column per sample point; rows 0 and 1 are its two position values and rows 2
				// and 3 the band-0 median and deviation.
				double[][] statsReport_cfaPt = new double[4][statsSample.length];
				for (int nStats = 0, nStats_max = statsSample.length; nStats < nStats_max; nStats++) {
					statsReport_cfaPt[0][nStats] = statsSample[nStats][0];
					statsReport_cfaPt[1][nStats] = statsSample[nStats][1];
					statsReport_cfaPt[2][nStats] = medianStatsPt[0][nStats];
					statsReport_cfaPt[3][nStats] = stdStatsPt[0][nStats];
				}
				statsReport = null;
				statsSample = null;
				medianStatsPt = null; stdStatsPt = null;
				mapper_1.clear();
				if (this.hotPixelEnabled) {
					// 32 fixed strips, independent of the thread count. Example: height 3000 gives
					// 93 rows per strip.
					final int nHotStrip = 32;
					final int hotStripHeight = lightHeight / nHotStrip;
					HotPixelStripWorker[] treatment = new HotPixelStripWorker[nHotStrip];
					int k_1;
					int k1;
					int k2;
					for (int t = 0, t_max = nHotStrip; t < t_max; t++) {
						k_1 = t * hotStripHeight;
						k1 = k_1 + hotStripHeight;
						k2 = k_1;
						// Strip bounds stay at least 2 rows from the top and bottom edges.
						if (k2 < 2) {k2 = 2;}
						int k2_1 = k1;
						if (k2_1 > lightHeight - 2) {k2_1 = lightHeight - 2;}
						treatment[t] = new HotPixelStripWorker(this, k2, k2_1, thresholdFlags[2], thresholdFlags[3], thresholdFlags[4], thresholdFlags[5], thresholdFlags[0], thresholdFlags[1], statsReport_cfaPt);
						TalbeVik.calibrationExecutor.submit(treatment[t]);
					}
					for (int t = 0, t_max = nHotStrip; t < t_max; t++) {
						while (!treatment[t].isDone()) {
							try {
								Thread.sleep(50);
							}
							catch (InterruptedException e) {
								if (treatment != null) {
									for (int j = 0, j_max = treatment.length; j < j_max; j++) {
										if (treatment[j] != null) {
											if (!treatment[j].isDone()) {
												treatment[j].cancel(true);
											}
											treatment[j] = null;
										}
									}
									treatment = null;
								}
								return null;
							}
						}
						try {
							treatment[t].get();
							treatment[t] = null;
						}
						catch (InterruptedException ignore) {cancel(true);}
					    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
						catch (java.util.concurrent.CancellationException e) {cancel(true);}
						if (isCancelled()) {
							if (treatment != null) {
								for (int j = 0, j_max = treatment.length; j < j_max; j++) {
									if (treatment[j] != null) {
										if (!treatment[j].isDone()) {
											treatment[j].cancel(true);
										}
										treatment[j] = null;
									}
								}
								treatment = null;
							}
							return null;
						}
					}
					if (treatment != null) {
						for (int j = 0, j_max = treatment.length; j < j_max; j++) {
							if (treatment[j] != null) {
								if (!treatment[j].isDone()) {
									treatment[j].cancel(true);
								}
								treatment[j] = null;
							}
						}
						treatment = null;
					}
					// Smoothing uses thread-count strips clamped to [2, height - 2]; the hot pixel
					// marks found above are held in this calibrator's shared fields.
					deltaStrip = (int)(frameHeight / nStrip) + 1;
					final int[][] settings = new int[nStrip][2];
					for (int t = 0, t_max = nStrip; t < t_max; t++) {
						settings[t][0] = t * deltaStrip;
						settings[t][1] = t * deltaStrip + deltaStrip;
						if (settings[t][0] < 2) {settings[t][0] = 2;}
						if (settings[t][1] > frameHeight - 2) {settings[t][1] = frameHeight - 2;}
					}
					ChannelSmoothWorker[] smootherWorkers = new ChannelSmoothWorker[nStrip];
					for (int t = 0, t_max = nStrip; t < t_max; t++) {
						smootherWorkers[t] = new ChannelSmoothWorker(this, settings[t][0], settings[t][1]);
						TalbeVik.calibrationExecutor.submit(smootherWorkers[t]);
					}
					for (int t = 0, t_max = nStrip; t < t_max; t++) {
						while (!smootherWorkers[t].isDone()) {
							try {
								Thread.sleep(50);
							}
							catch (InterruptedException e) {
								if (smootherWorkers != null) {
									for (int j = 0, j_max = smootherWorkers.length; j < j_max; j++) {
										if (smootherWorkers[j] != null) {
											if (!smootherWorkers[j].isDone()) {
												smootherWorkers[j].cancel(true);
											}
											smootherWorkers[j] = null;
										}
									}
									smootherWorkers = null;
								}
								return null;
							}
						}
						try {
							smootherWorkers[t].get();
							smootherWorkers[t] = null;
						}
						catch (InterruptedException ignore) {cancel(true);}
					    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
						catch (java.util.concurrent.CancellationException e) {cancel(true);}
						if (isCancelled()) {
							if (smootherWorkers != null) {
								for (int j = 0, j_max = smootherWorkers.length; j < j_max; j++) {
									if (smootherWorkers[j] != null) {
										if (!smootherWorkers[j].isDone()) {
											smootherWorkers[j].cancel(true);
										}
										smootherWorkers[j] = null;
									}
								}
								smootherWorkers = null;
							}
							return null;
						}
					}
					smootherWorkers = null;
					// The total comes from incrementCorrectionCount calls made during this pass.
					ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot pixels: " + correctedHotPixels);
					((BufferedImage)lightFrame[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, 0, channelSamples);
					channelSamples = null;
				} else {ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: no hot pixel correction...");}
				String msg_3 = "";
				if (this.hotColumnEnabled) {
					// Column rounds use 8 strips of height / 8 rows; example: height 800 gives
					// 100-row strips.
					frameCropHeight = lightHeight / 8;
					// Up to five rounds; each round re-reads band 0, so it sees the corrections of
					// the round before.
					for (int k = 0; k < 5; k++) {
						// Fresh buffer each round: rows hold value, column x and strip index for
						// lightWidth * 8 entries.
						hotColumnSamples = new float[3][lightWidth * 8];
						channelSamples = new double[pixelCount];
						((BufferedImage)lightFrame[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, 0, channelSamples);
						HotColumnStripWorker[] colWorker = new HotColumnStripWorker[8];
						for (int t = 0; t < 8; t++) {
							int frameTopCut = t * frameCropHeight;
							int frameBottomCut = frameTopCut + frameCropHeight;
							// The outer strips keep 2 rows away from the image edges.
							if (frameTopCut < 2) {frameTopCut = 2;}
							if (frameBottomCut > lightHeight - 2) {frameBottomCut = lightHeight - 2;}
							colWorker[t] = new HotColumnStripWorker(this, frameTopCut, frameBottomCut, t, thresholdFlags[2], thresholdFlags[3], thresholdFlags[4], thresholdFlags[5], thresholdFlags[0], thresholdFlags[1], statsReport_cfaPt);
							TalbeVik.calibrationExecutor.submit(colWorker[t]);
						}
						for (int t = 0; t < 8; t++) {
							while (!colWorker[t].isDone()) {
								try {
									Thread.sleep(50);
								}
								catch (InterruptedException e) {
									if (colWorker != null) {
										for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
											if (colWorker[j] != null) {
												if (!colWorker[j].isDone()) {
												colWorker[j].cancel(true);
												}
											colWorker[j] = null;
											}
										}
										colWorker = null;
									}
									return null;
								}
							}
							try {
								colWorker[t].get();
								colWorker[t] = null;
							}
							catch (InterruptedException ignore) {cancel(true);}
						    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
							catch (java.util.concurrent.CancellationException e) {cancel(true);}
							if (isCancelled()) {
								if (colWorker != null) {
									for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
										if (colWorker[j] != null) {
											if (!colWorker[j].isDone()) {
											colWorker[j].cancel(true);
											}
										colWorker[j] = null;
										}
									}
									colWorker = null;
								}
								return null;
							}
						}
						if (colWorker != null) {
							for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
								if (colWorker[j] != null) {
									if (!colWorker[j].isDone()) {
									colWorker[j].cancel(true);
									}
								colWorker[j] = null;
								}
							}
							colWorker = null;
						}
						final float[][] colSample = null;
						float kappa_s = -1;
						// Transposed so each entry becomes a row that can be sorted by its value.
						float[][] processedColumsPt = DoubleArrays.transpose(hotColumnSamples);
						Arrays.sort(processedColumsPt, new DescFirstComparatorA(this));
						// The threshold is median + kappa * deviation of all column values.
						// Example: median 0.020, deviation 0.005 and kappa 3 give 0.035.
						float med = StatsUtil.median(hotColumnSamples[0], true);
						float std = StatsUtil.standardDeviation(hotColumnSamples[0], med, true);
						kappa_s = med + this.hotColumnKappa * std;
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: found hot column threshold...");
						int correctedParts = 0;
						// The mark map is cleared each round so only the current round's columns
						// are applied.
						for (int w = 0; w < pixelCount; w++) {pixelSamples[w] = 127;}
						// each column row holds value, x and strip index; mark three strips of that column unless a neighbour is already marked
						for (int w = 0; w < lightWidth; w++) {
							// Only the first lightWidth sorted entries are tested out of
							// lightWidth * 8.
							boolean test = processedColumsPt[w][0] > kappa_s;
							if (test) {
								// Example: strip index 3 with 100-row strips marks rows 200 to
								// 499, the strip and its two neighbours; index 0 would start at
								// row -100, and rows outside the image are skipped.
								int ti = Math.round(processedColumsPt[w][2]);
								int ti_1 = ti - 1;
								int t = ti_1 * frameCropHeight;
								int t_max = t + 3 * frameCropHeight;
								int j = Math.round(processedColumsPt[w][1]);
								correctedParts += 1;
								for (int m = t; m < t_max; m++) {
									if ((m >= 0) && (m < lightHeight)) {
										int idx = m * lightWidth;
										idx = j + idx;
										// A pixel is left unmarked when its left or right
										// neighbour is already marked.
										if ((pixelSamples[idx - 1] != 255) && (pixelSamples[idx + 1] != 255)) {
											pixelSamples[idx] = 255;
										}
									}
								}
							}
						}
						processedColumsPt = null;
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot column parts: " + correctedParts);
						// Thresholds for continuing after rounds 0 to 4 are 10, 100, 1000, 2500
						// and 5000 parts. Example: 7 parts in round 0 stops after this round; 40
						// continues, and round 1 then needs 100.
						final int factor = correctedParts;
						boolean continueCorrection = true;
						if (k == 0) {
							if (factor < 10) {continueCorrection = false;}
						} else if (k == 1) {
							if (factor < 100) {continueCorrection = false;}
						} else if (k == 2) {
							if (factor < 1000) {continueCorrection = false;}
						} else if (k == 3) {
							if (factor < 2500) {continueCorrection = false;}
						} else if (k == 4) {
							if (factor < 5000) {continueCorrection = false;}
						}
						hotColumnSamples = null; //clean up
					    // Strips for applying the map are clamped to [2, height - 2], like the
					    // smoothing strips.
					    deltaStrip = (int)(frameHeight / nStrip) + 1;
						stripSettings = new int[nStrip][2];
						for (int t = 0, t_max = nStrip; t < t_max; t++) {
							stripSettings[t][0] = t * deltaStrip;
							stripSettings[t][1] = t * deltaStrip + deltaStrip;
							if (stripSettings[t][0] < 2) {stripSettings[t][0] = 2;}
							if (stripSettings[t][1] > frameHeight - 2) {stripSettings[t][1] = frameHeight - 2;}
						}
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Hot Column Map...");
						// Applies the marked columns to channelSamples, which is written back
						// before the next round reads it again.
						ColumnMapApplyWorker[] treatment = new ColumnMapApplyWorker[nStrip];
						for (int t = 0, t_max = nStrip; t < t_max; t++) {
							treatment[t] = new ColumnMapApplyWorker(this, stripSettings[t][0], stripSettings[t][1], thresholdFlags[2], thresholdFlags[3], thresholdFlags[4], thresholdFlags[5], thresholdFlags[0], thresholdFlags[1], statsReport_cfaPt);
							TalbeVik.calibrationExecutor.submit(treatment[t]);
						}
						for (int t = 0, t_max = nStrip; t < t_max; t++) {
							while (!treatment[t].isDone()) {
								try {
									Thread.sleep(50);
								}
								catch (InterruptedException e) {
									if (treatment != null) {
										for (int j = 0, j_max = treatment.length; j < j_max; j++) {
											if (treatment[j] != null) {
												if (!treatment[j].isDone()) {
													treatment[j].cancel(true);
												}
												treatment[j] = null;
											}
										}
										treatment = null;
									}
									return null;
								}
							}
							try {
								treatment[t].get();
								treatment[t] = null;
							}
							catch (InterruptedException ignore) {cancel(true);}
						    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
							catch (java.util.concurrent.CancellationException e) {cancel(true);}
							if (isCancelled()) {
								if (treatment != null) {
									for (int j = 0, j_max = treatment.length; j < j_max; j++) {
										if (treatment[j] != null) {
											if (!treatment[j].isDone()) {
												treatment[j].cancel(true);
											}
											treatment[j] = null;
										}
									}
									treatment = null;
								}
								return null;
							}
						}
						treatment = null;
						((BufferedImage)lightFrame[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, 0, channelSamples);
						channelSamples = null; //clean up
						// The stop test runs only after this round's corrections are written to
						// the raster.
						if (!continueCorrection) {break;}
					}
				} else {ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: no hot column correction...");}
				// Cold column correction mirrors the hot column rounds, with its own comparator
				// and kappa, and marks pixels with 0.
				if (this.coldColumnEnabled) {
					frameCropHeight = lightHeight / 8;
					for (int k = 0; k < 5; k++) {
						coldColumnSamples = new float[3][lightWidth * 8];
						channelSamples = new double[pixelCount];
						((BufferedImage)lightFrame[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, 0, channelSamples);
						ColdColumnStripWorker[] colWorker = new ColdColumnStripWorker[8];
						for (int t = 0; t < 8; t++) {
							int frameTopCut = t * frameCropHeight;
							int frameBottomCut = frameTopCut + frameCropHeight;
							if (frameTopCut < 2) {frameTopCut = 2;}
							if (frameBottomCut > lightHeight - 2) {frameBottomCut = lightHeight - 2;}
							colWorker[t] = new ColdColumnStripWorker(this, frameTopCut, frameBottomCut, t, thresholdFlags[2], thresholdFlags[3], thresholdFlags[4], thresholdFlags[5], thresholdFlags[0], thresholdFlags[1], statsReport_cfaPt);
							TalbeVik.calibrationExecutor.submit(colWorker[t]);
						}
						for (int t = 0; t < 8; t++) {
							while (!colWorker[t].isDone()) {
								try {
									Thread.sleep(50);
								}
								catch (InterruptedException e) {
									if (colWorker != null) {
										for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
											if (colWorker[j] != null) {
												if (!colWorker[j].isDone()) {
												colWorker[j].cancel(true);
												}
											colWorker[j] = null;
											}
										}
										colWorker = null;
									}
									return null;
								}
							}
							try {
								colWorker[t].get();
								colWorker[t] = null;
							}
							catch (InterruptedException ignore) {cancel(true);}
						    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
							catch (java.util.concurrent.CancellationException e) {cancel(true);}
							if (isCancelled()) {
								if (colWorker != null) {
									for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
										if (colWorker[j] != null) {
											if (!colWorker[j].isDone()) {
											colWorker[j].cancel(true);
											}
										colWorker[j] = null;
										}
									}
									colWorker = null;
								}
								return null;
							}
						}
						if (colWorker != null) {
							for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
								if (colWorker[j] != null) {
									if (!colWorker[j].isDone()) {
									colWorker[j].cancel(true);
									}
								colWorker[j] = null;
								}
							}
							colWorker = null;
						}
						final float[][] colSample = null;
						float kappa_s = -1;
						float[][] processedColumsPt = DoubleArrays.transpose(coldColumnSamples);
						Arrays.sort(processedColumsPt, new DescFirstComparatorB(this));
						float med = StatsUtil.median(coldColumnSamples[0], true);
						float std = StatsUtil.standardDeviation(coldColumnSamples[0], med, true);
						// Same threshold form as the hot columns: median + kappa * deviation of
						// the first row.
						kappa_s = med + this.coldColumnKappa * std;
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: found cold column threshold...");
						int correctedParts = 0;
						for (int w = 0; w < pixelCount; w++) {pixelSamples[w] = 127;}
						// each column row holds value, x and strip index; mark three strips of that column unless a neighbour is already marked
						for (int w = 0; w < lightWidth; w++) {
							boolean test = processedColumsPt[w][0] > kappa_s;
							if (test) {
								int ti = Math.round(processedColumsPt[w][2]);
								int ti_1 = ti - 1;
								int t = ti_1 * frameCropHeight;
								int t_max = t + 3 * frameCropHeight;
								int j = Math.round(processedColumsPt[w][1]);
								correctedParts += 1;
								for (int m = t; m < t_max; m++) {
									if ((m >= 0) && (m < lightHeight)) {
										int idx = m * lightWidth;
										idx = j + idx;
										// A pixel is left unmarked when a neighbour already holds
										// the cold mark 0.
										if ((pixelSamples[idx - 1] != 0) && (pixelSamples[idx + 1] != 0)) {
											pixelSamples[idx] = 0;
										}
									}
								}
							}
						}
						processedColumsPt = null;
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold column parts: " + correctedParts);
						// Same continuation thresholds as the hot column rounds.
						final int factor = correctedParts;
						boolean continueCorrection = true;
						if (k == 0) {
							if (factor < 10) {continueCorrection = false;}
						} else if (k == 1) {
							if (factor < 100) {continueCorrection = false;}
						} else if (k == 2) {
							if (factor < 1000) {continueCorrection = false;}
						} else if (k == 3) {
							if (factor < 2500) {continueCorrection = false;}
						} else if (k == 4) {
							if (factor < 5000) {continueCorrection = false;}
						}
						coldColumnSamples = null; //clean up
					    deltaStrip = (int)(frameHeight / nStrip) + 1;
						stripSettings = new int[nStrip][2];
						for (int t = 0, t_max = nStrip; t < t_max; t++) {
							stripSettings[t][0] = t * deltaStrip;
							stripSettings[t][1] = t * deltaStrip + deltaStrip;
							if (stripSettings[t][0] < 2) {stripSettings[t][0] = 2;}
							if (stripSettings[t][1] > frameHeight - 2) {stripSettings[t][1] = frameHeight - 2;}
						}
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Cold Column Map...");
						ColumnMapApplyWorker[] treatment = new ColumnMapApplyWorker[nStrip];
						for (int t = 0, t_max = nStrip; t < t_max; t++) {
							treatment[t] = new ColumnMapApplyWorker(this, stripSettings[t][0], stripSettings[t][1], thresholdFlags[2], thresholdFlags[3], thresholdFlags[4], thresholdFlags[5], thresholdFlags[0], thresholdFlags[1], statsReport_cfaPt);
							TalbeVik.calibrationExecutor.submit(treatment[t]);
						}
						for (int t = 0, t_max = nStrip; t < t_max; t++) {
							while (!treatment[t].isDone()) {
								try {
									Thread.sleep(50);
								}
								catch (InterruptedException e) {
									if (treatment != null) {
										for (int j = 0, j_max = treatment.length; j < j_max; j++) {
											if (treatment[j] != null) {
												if (!treatment[j].isDone()) {
													treatment[j].cancel(true);
												}
												treatment[j] = null;
											}
										}
										treatment = null;
									}
									return null;
								}
							}
							try {
								treatment[t].get();
								treatment[t] = null;
							}
							catch (InterruptedException ignore) {cancel(true);}
						    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
							catch (java.util.concurrent.CancellationException e) {cancel(true);}
							if (isCancelled()) {
								if (treatment != null) {
									for (int j = 0, j_max = treatment.length; j < j_max; j++) {
										if (treatment[j] != null) {
											if (!treatment[j].isDone()) {
												treatment[j].cancel(true);
											}
											treatment[j] = null;
										}
									}
									treatment = null;
								}
								return null;
							}
						}
						treatment = null;
						((BufferedImage)lightFrame[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, 0, channelSamples);
						channelSamples = null; //clean up
						if (!continueCorrection) {break;}
					}
				} else {ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: no cold column correction...");}
				// Drops the mono-path buffers; the shared clean-up below repeats this for both
				// paths.
				processedFramePt = null; //cleanup
				pixelSamples = null;
			} else {
				// Slot 22 decides the path: missing or "no" means already debayered colour data,
				// which is left uncorrected; any other text counts as Bayer CFA.
				String userCFA_string = "no";
				if (lightFrame[22] != null) {userCFA_string = (String)lightFrame[22];}
				if (!userCFA_string.equals("no")) {
					if (!userCFA_string.equals("yes")) {
						userCFA_string = "yes";
					}
				}
				if (userCFA_string.equals("no")) {
					ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: Multi-Channel data -> Cosmetic Correction is Disabled !!!" + System.lineSeparator() + 
							"2) CALIBRATE: Cosmetic Correction: already debayered data will not be corrected...");
				} else {
					ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: Bayer CFA data");
					BufferedImage myCFAImage = null;
				    // Builds a CFA image from the light; band 0 of it is the analysis source for
				    // the whole CFA path.
				    final CfaImageCreator imageCreator = new CfaImageCreator((BufferedImage)lightFrame[1]);
					ExecutorHub.cfaExecutor.submit(imageCreator);
					while (!imageCreator.isDone()) {
						try {
							Thread.sleep(50);
						}
						catch (InterruptedException e) {
							imageCreator.cancel(true);
							return null;
						}
						// Progress stays between 72 and 73 while the CFA image is built; worker
						// progress 50 gives 72.5, shown as 72.
						setProgress((int)(72 + imageCreator.getProgress() * 0.01));
					}
					try {
						myCFAImage = (BufferedImage)imageCreator.get();
					}
					catch (InterruptedException ignore) {cancel(true);}
				    catch (java.util.concurrent.ExecutionException e) {
				        final String why = "CFAImageCreator";
				        ErrorReporter.report(e, why);
				        cancel(true);
				    }
				    catch (java.util.concurrent.CancellationException e) {cancel(true);}
					if (isCancelled()) {return null;}
					//convert CFA to mono for analysis
					badPixelChannels = 1;
					// Analysis runs on a single band, so the geometry fields are set to the
					// light's size with one channel.
					frameWidth = lightWidth;
					frameHeight = lightHeight;
					pixelCount = lightWidth * lightHeight;
					// The analysis samples come from the CFA image; the light's own bands are read
					// later, one at a time.
					debayeredSamples = new double[pixelCount];
					myCFAImage.getRaster().getSamples(0, 0, lightWidth, lightHeight, 0, debayeredSamples);
					myCFAImage = null; //Cleanup
					int frameCropHeight = lightHeight / 32;
					int ok = 0;
					int nHotPx = 0;
					int nHotEdgePx1 = 0;
					int nHotEdgePx2 = 0;
					int nColdPx = 0;
					int nColdEdgePx1 = 0;
					int nColdEdgePx2 = 0;
					double[][] processedFramePt = new double[1][1];
					// A fresh mark map with every pixel set to 127 for the CFA pass.
					pixelSamples = new int[pixelCount];
					for (int w = 0; w < pixelCount; w++) {pixelSamples[w] = 127;}
					boolean saveStats = false;
					// Same statistics setup as the mono path, but run on debayeredSamples.
					LightFrameCalibrator.sharedKappa = this.hotPixelKappa;
					final String[] hpThresh = new String[2];
					hpThresh[0] = TalbeVik.statisticsModes[1];
					String statsType = TalbeVik.statisticsTypes[0];
					final int nStrip_1 = 32;
					final int frameWidth_1 = lightWidth;
					final int frameHeigth_1 = lightHeight;
					Object[] geometryPack = GridBuilder.buildGrid(frameWidth_1, frameHeigth_1, nStrip_1, 0, saveStats);
					int[][] statsSample = (int[][])geometryPack[0];
					final LocationScaleEstimator mapper_1 = new LocationScaleEstimator(null, debayeredSamples, hpThresh[0], statsType, true, nStrip_1, frameWidth_1, frameHeigth_1, false, 0, statsSample, saveStats);
					mapper_1.setGeometry(geometryPack);
					geometryPack = null; statsSample = null; //cleanup
					ExecutorHub.statisticsExecutor.submit(mapper_1);
					while (!mapper_1.isDone()) {
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) { }
						if (isCancelled()) {
							mapper_1.cancel(true);
							return null;
						}
					}
					try {
						mapper_1.get();
					}
					catch (InterruptedException ignore) {cancel(true);}
				    catch (java.util.concurrent.ExecutionException e) {
				        final String why = "LokationAndScaleEstimateWorker";
				        ErrorReporter.report(e, why);
				        cancel(true);
				    }
				    catch (java.util.concurrent.CancellationException e) {cancel(true);}
					if (isCancelled()) {return null;}
					int[][] offsetsPt = null;
					// Same result layout as in the mono path.
					Object[] statsReport = mapper_1.getResults();
					statsSample = (int[][])statsReport[0];
					double[][] medianStatsPt = (double[][])statsReport[1];
					double[][] stdStatsPt = (double[][])statsReport[2];
					final int[] thresholdFlags = new int[6];
					thresholdFlags[0] = (int)statsReport[3];
					thresholdFlags[1] = (int)statsReport[4];
					thresholdFlags[2] = (int)statsReport[5];
					thresholdFlags[3] = (int)statsReport[6];
					thresholdFlags[4] = (int)statsReport[7];
					thresholdFlags[5] = (int)statsReport[8];
					double[][] statsReport_cfaPt = new double[4][statsSample.length];
					for (int nStats = 0, nStats_max = statsSample.length; nStats < nStats_max; nStats++) {
						statsReport_cfaPt[0][nStats] = statsSample[nStats][0];
						statsReport_cfaPt[1][nStats] = statsSample[nStats][1];
						statsReport_cfaPt[2][nStats] = medianStatsPt[0][nStats];
						statsReport_cfaPt[3][nStats] = stdStatsPt[0][nStats];
					}
					statsReport = null;
					statsSample = null;
					medianStatsPt = null; stdStatsPt = null;
					mapper_1.clear();
				    // Usable width and height stay even: 1000 gives 996, 1001 gives 1001 - 5 =
				    // 996.
				    int evenWidth = lightWidth - 4;
				    if (lightWidth % 2 == 1) {evenWidth = lightWidth - 5;}
				    int evenHeight = lightHeight - 4;
				    if (lightHeight % 2 == 1) {evenHeight = lightHeight - 5;}
				    // Hot pixels are found once on the CFA samples and the mark map is then
				    // applied to every band.
				    if (this.hotPixelEnabled) {
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: creating cosmetic Hot Pixel Map...");
						final int nHotStrip = 32;
						// 32 strips of evenHeight / 32 rows, starting no earlier than row 4 and
						// ending by evenHeight.
						final int hotStripHeight = evenHeight / nHotStrip;
						CfaHotPixelStripWorker[] treatment = new CfaHotPixelStripWorker[nHotStrip];
						int k;
						int k1;
						int k2;
						for (int t = 0, t_max = nHotStrip; t < t_max; t++) {
							k = t * hotStripHeight;
							k1 = k + hotStripHeight;
							k2 = k;
							if (k2 < 4) {k2 = 4;}
							int k2_1 = k1;
							if (k2_1 > evenHeight) {k2_1 = evenHeight;}
							treatment[t] = new CfaHotPixelStripWorker(this, k2, k2_1, evenWidth, thresholdFlags[2], thresholdFlags[3], thresholdFlags[4], thresholdFlags[5], thresholdFlags[0], thresholdFlags[1], statsReport_cfaPt);
							TalbeVik.calibrationExecutor.submit(treatment[t]);
						}
						for (int t = 0, t_max = nHotStrip; t < t_max; t++) {
							while (!treatment[t].isDone()) {
								try {
									Thread.sleep(50);
								}
								catch (InterruptedException e) {
									if (treatment != null) {
										for (int j = 0, j_max = treatment.length; j < j_max; j++) {
											if (treatment[j] != null) {
												if (!treatment[j].isDone()) {
													treatment[j].cancel(true);
												}
												treatment[j] = null;
											}
										}
										treatment = null;
									}
									return null;
								}
							}
							try {
								treatment[t].get();
								treatment[t] = null;
							}
							catch (InterruptedException ignore) {cancel(true);}
						    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
							catch (java.util.concurrent.CancellationException e) {cancel(true);}
							if (isCancelled()) {
								if (treatment != null) {
									for (int j = 0, j_max = treatment.length; j < j_max; j++) {
										if (treatment[j] != null) {
											if (!treatment[j].isDone()) {
												treatment[j].cancel(true);
											}
											treatment[j] = null;
										}
									}
									treatment = null;
								}
								return null;
							}
						}
						if (treatment != null) {
							for (int j = 0, j_max = treatment.length; j < j_max; j++) {
								if (treatment[j] != null) {
									if (!treatment[j].isDone()) {
										treatment[j].cancel(true);
									}
									treatment[j] = null;
								}
							}
							treatment = null;
						}
						// This settings table is not passed on; each band below builds an
						// identical channelSettings table.
						deltaStrip = (int)(frameHeight / nStrip) + 1;
						final int[][] settings = new int[nStrip][2];
						for (int t = 0, t_max = nStrip; t < t_max; t++) {
							settings[t][0] = t * deltaStrip;
							settings[t][1] = t * deltaStrip + deltaStrip;
							if (settings[t][0] < 2) {settings[t][0] = 2;}
							if (settings[t][1] > frameHeight - 2) {settings[t][1] = frameHeight - 2;}
						}
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Hot Pixel Map...");
						// Each band is read, corrected strip by strip and written back before the
						// next band.
						for (int l = 0, l_max = lightChannels; l < l_max; l++) {
							channelSamples = new double[pixelCount];
							((BufferedImage)lightFrame[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, l, channelSamples);
							deltaStrip = (int)(frameHeight / nStrip) + 1;
							final int[][] channelSettings = new int[nStrip][2];
							for (int t = 0, t_max = nStrip; t < t_max; t++) {
								channelSettings[t][0] = t * deltaStrip;
								channelSettings[t][1] = t * deltaStrip + deltaStrip;
								if (channelSettings[t][0] < 2) {channelSettings[t][0] = 2;}
								if (channelSettings[t][1] > frameHeight - 2) {channelSettings[t][1] = frameHeight - 2;}
							}
							CfaHotPixelApplyWorker[] pixelApplyWorker = new CfaHotPixelApplyWorker[nStrip];
							for (int t = 0, t_max = nStrip; t < t_max; t++) {
								pixelApplyWorker[t] = new CfaHotPixelApplyWorker(this, channelSettings[t][0], channelSettings[t][1]);
								TalbeVik.calibrationExecutor.submit(pixelApplyWorker[t]);
							}
							for (int t = 0, t_max = nStrip; t < t_max; t++) {
								while (!pixelApplyWorker[t].isDone()) {
									try {
										Thread.sleep(50);
									}
									catch (InterruptedException e) {
										if (pixelApplyWorker != null) {
											for (int j = 0, j_max = pixelApplyWorker.length; j < j_max; j++) {
												if (pixelApplyWorker[j] != null) {
													if (!pixelApplyWorker[j].isDone()) {
														pixelApplyWorker[j].cancel(true);
													}
													pixelApplyWorker[j] = null;
												}
											}
											pixelApplyWorker = null;
										}
										return null;
									}
								}
								try {
									pixelApplyWorker[t].get();
									pixelApplyWorker[t] = null;
								}
								catch (InterruptedException ignore) {cancel(true);}
							    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
								catch (java.util.concurrent.CancellationException e) {cancel(true);}
								if (isCancelled()) {
									if (pixelApplyWorker != null) {
										for (int j = 0, j_max = pixelApplyWorker.length; j < j_max; j++) {
											if (pixelApplyWorker[j] != null) {
												if (!pixelApplyWorker[j].isDone()) {
													pixelApplyWorker[j].cancel(true);
												}
												pixelApplyWorker[j] = null;
											}
										}
										pixelApplyWorker = null;
									}
									return null;
								}
							}
							pixelApplyWorker = null;
							((BufferedImage)lightFrame[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, l, channelSamples);
							channelSamples = null;
						}
						// Reports the count collected during this stage.
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot pixels: " + correctedHotPixels);
					} else {
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: no hot pixel correction...");
					}
					String msg_3 = "";
					// CFA column rounds detect on the CFA data with strips from row 4 to
					// evenHeight, then apply the marks to every light band through
					// CosmeticCorrectionWorker.
					if (this.hotColumnEnabled) {
						frameCropHeight = lightHeight / 8;
						for (int k = 0; k < 5; k++) {
							// Same three-row layout as in the mono path.
							hotColumnSamples = new float[3][lightWidth * 8];
							CfaHotColumnStripWorker[] colWorker = new CfaHotColumnStripWorker[8];
							for (int t = 0; t < 8; t++) {
								int frameTopCut = t * frameCropHeight;
								int frameBottomCut = frameTopCut + frameCropHeight;
								if (frameTopCut < 4) {frameTopCut = 4;}
								if (frameBottomCut > evenHeight) {frameBottomCut = evenHeight;}
								colWorker[t] = new CfaHotColumnStripWorker(this, frameTopCut, frameBottomCut, t, evenWidth, thresholdFlags[2], thresholdFlags[3], thresholdFlags[4], thresholdFlags[5], thresholdFlags[0], thresholdFlags[1], statsReport_cfaPt);
								TalbeVik.calibrationExecutor.submit(colWorker[t]);
							}
							for (int t = 0; t < 8; t++) {
								while (!colWorker[t].isDone()) {
									try {
										Thread.sleep(50);
									}
									catch (InterruptedException e) {
										if (colWorker != null) {
											for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
												if (colWorker[j] != null) {
													if (!colWorker[j].isDone()) {
														colWorker[j].cancel(true);
													}
													colWorker[j] = null;
												}
											}
											colWorker = null;
										}
										return null;
									}
								}
								try {
									colWorker[t].get();
									colWorker[t] = null;
								}
								catch (InterruptedException ignore) {cancel(true);}
							    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
								catch (java.util.concurrent.CancellationException e) {cancel(true);}
								if (isCancelled()) {
									if (colWorker != null) {
										for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
											if (colWorker[j] != null) {
												if (!colWorker[j].isDone()) {
													colWorker[j].cancel(true);
												}
												colWorker[j] = null;
											}
										}
										colWorker = null;
									}
									return null;
								}
							}
							if (colWorker != null) {
								for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
									if (colWorker[j] != null) {
										if (!colWorker[j].isDone()) {
											colWorker[j].cancel(true);
										}
										colWorker[j] = null;
									}
								}
								colWorker = null;
							}
							final float[][] colSample = null;
							float kappa_s = -1;
							// Same transpose, sort and threshold as the mono hot columns, with
							// this path's comparator.
							final float[][] processedColumsPt = DoubleArrays.transpose(hotColumnSamples);
							Arrays.sort(processedColumsPt, new DescFirstComparatorC(this));
							float med = StatsUtil.median(hotColumnSamples[0], true);
							float std = StatsUtil.standardDeviation(hotColumnSamples[0], med, true);
							kappa_s = med + this.hotColumnKappa * std;
							ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: found hot column threshold...");
							int correctedParts = 0;
							// Marks from earlier rounds are cleared before this round's columns
							// are marked.
							for (int w = 0; w < pixelCount; w++) {pixelSamples[w] = 127;}
							// each column row holds value, x and strip index; mark three strips of that column unless a neighbour is already marked
							for (int w = 0; w < lightWidth; w++) {
								boolean test = processedColumsPt[w][0] > kappa_s;
								if (test) {
									int ti = Math.round(processedColumsPt[w][2]);
									int ti_1 = ti - 1;
									int t = ti_1 * frameCropHeight;
									int t_max = t + 3 * frameCropHeight;
									int j = Math.round(processedColumsPt[w][1]);
									correctedParts += 1;
									for (int m = t; m < t_max; m++) {
										if ((m >= 0) && (m < lightHeight)) {
											int idx = m * lightWidth;
											idx = j + idx;
											if ((pixelSamples[idx - 1] != 255) && (pixelSamples[idx + 1] != 255)) {
												pixelSamples[idx] = 255;
											}
										}
									}
								}
							}
							ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot column parts: " + correctedParts);
							// Same round-by-round continuation thresholds as the mono path.
							final int factor = correctedParts;
							boolean continueCorrection = true;
							if (k == 0) {
								if (factor < 10) {continueCorrection = false;}
							} else if (k == 1) {
								if (factor < 100) {continueCorrection = false;}
							} else if (k == 2) {
								if (factor < 1000) {continueCorrection = false;}
							} else if (k == 3) {
								if (factor < 2500) {continueCorrection = false;}
							} else if (k == 4) {
								if (factor < 5000) {continueCorrection = false;}
							}
							hotColumnSamples = null; //clean up
							ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Hot Column Map...");
							// Marks found on the CFA data are applied to each band in turn, with
							// strips clamped to [2, height - 2].
							for (int l = 0, l_max = lightChannels; l < l_max; l++) {
								channelSamples = new double[pixelCount];
								((BufferedImage)lightFrame[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, l, channelSamples);
								deltaStrip = (int)(frameHeight / nStrip) + 1;
								final int[][] settings = new int[nStrip][2];
								for (int t = 0, t_max = nStrip; t < t_max; t++) {
									settings[t][0] = t * deltaStrip;
									settings[t][1] = t * deltaStrip + deltaStrip;
									if (settings[t][0] < 2) {settings[t][0] = 2;}
									if (settings[t][1] > frameHeight - 2) {settings[t][1] = frameHeight - 2;}
								}
								// Each band's strip workers share channelSamples and the
								// statistics table from the analysis.
								CosmeticCorrectionWorker[] smootherWorkers = new CosmeticCorrectionWorker[nStrip];
								for (int t = 0, t_max = nStrip; t < t_max; t++) {
									smootherWorkers[t] = new CosmeticCorrectionWorker(this, settings[t][0], settings[t][1], thresholdFlags[2], thresholdFlags[3], thresholdFlags[4], thresholdFlags[5], thresholdFlags[0], thresholdFlags[1], statsReport_cfaPt);
									TalbeVik.calibrationExecutor.submit(smootherWorkers[t]);
								}
								for (int t = 0, t_max = nStrip; t < t_max; t++) {
									while (!smootherWorkers[t].isDone()) {
										try {
											Thread.sleep(50);
										}
										catch (InterruptedException e) {
											if (smootherWorkers != null) {
												for (int j = 0, j_max = smootherWorkers.length; j < j_max; j++) {
													if (smootherWorkers[j] != null) {
														if (!smootherWorkers[j].isDone()) {
															smootherWorkers[j].cancel(true);
														}
														smootherWorkers[j] = null;
													}
												}
												smootherWorkers = null;
											}
											return null;
										}
									}
									try {
										smootherWorkers[t].get();
										smootherWorkers[t] = null;
									}
									catch (InterruptedException ignore) {cancel(true);}
								    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
									catch (java.util.concurrent.CancellationException e) {cancel(true);}
									if (isCancelled()) {
										if (smootherWorkers != null) {
											for (int j = 0, j_max = smootherWorkers.length; j < j_max; j++) {
												if (smootherWorkers[j] != null) {
													if (!smootherWorkers[j].isDone()) {
														smootherWorkers[j].cancel(true);
													}
													smootherWorkers[j] = null;
												}
											}
											smootherWorkers = null;
										}
										return null;
									}
								}
								smootherWorkers = null;
								((BufferedImage)lightFrame[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, l, channelSamples);
								channelSamples = null;
							}
							// The stop test runs after every band has been corrected for this
							// round.
							if (!continueCorrection) {break;}
						}
					} else {
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: no hot column correction...");
					}
					// Cold column CFA rounds mirror the hot ones with the cold kappa and the mark
					// 0.
					if (this.coldColumnEnabled) {
						frameCropHeight = lightHeight / 8;
						for (int k = 0; k < 5; k++) {
							coldColumnSamples = new float[3][lightWidth * 8];
							CfaColdColumnStripWorker[] colWorker = new CfaColdColumnStripWorker[8];
							for (int t = 0; t < 8; t++) {
								int frameTopCut = t * frameCropHeight;
								int frameBottomCut = frameTopCut + frameCropHeight;
								if (frameTopCut < 4) {frameTopCut = 4;}
								if (frameBottomCut > evenHeight) {frameBottomCut = evenHeight;}
								colWorker[t] = new CfaColdColumnStripWorker(this, frameTopCut, frameBottomCut, t, evenWidth, thresholdFlags[2], thresholdFlags[3], thresholdFlags[4], thresholdFlags[5], thresholdFlags[0], thresholdFlags[1], statsReport_cfaPt);
								TalbeVik.calibrationExecutor.submit(colWorker[t]);
							}
							for (int t = 0; t < 8; t++) {
								while (!colWorker[t].isDone()) {
									try {
										Thread.sleep(50);
									}
									catch (InterruptedException e) {
										if (colWorker != null) {
											for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
												if (colWorker[j] != null) {
													if (!colWorker[j].isDone()) {
														colWorker[j].cancel(true);
													}
													colWorker[j] = null;
												}
											}
											colWorker = null;
										}
										return null;
									}
								}
								try {
									colWorker[t].get();
									colWorker[t] = null;
								}
								catch (InterruptedException ignore) {cancel(true);}
							    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
								catch (java.util.concurrent.CancellationException e) {cancel(true);}
								if (isCancelled()) {
									if (colWorker != null) {
										for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
											if (colWorker[j] != null) {
												if (!colWorker[j].isDone()) {
													colWorker[j].cancel(true);
												}
												colWorker[j] = null;
											}
										}
										colWorker = null;
									}
									return null;
								}
							}
							if (colWorker != null) {
								for (int j = 0, j_max = colWorker.length; j < j_max; j++) {
									if (colWorker[j] != null) {
										if (!colWorker[j].isDone()) {
											colWorker[j].cancel(true);
										}
										colWorker[j] = null;
									}
								}
								colWorker = null;
							}
							final float[][] colSample = null;
							float kappa_s = -1;
							// Same transpose, sort and threshold steps as the hot CFA columns,
							// with this path's comparator and the cold kappa.
							final float[][] processedColumsPt = DoubleArrays.transpose(coldColumnSamples);
							Arrays.sort(processedColumsPt, new DescFirstComparatorD(this));
							float med = StatsUtil.median(coldColumnSamples[0], true);
							float std = StatsUtil.standardDeviation(coldColumnSamples[0], med, true);
							kappa_s = med + this.coldColumnKappa * std;
							ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: found cold column threshold...");
							int correctedParts = 0;
							for (int w = 0; w < pixelCount; w++) {pixelSamples[w] = 127;}
							// each column row holds value, x and strip index; mark three strips of that column unless a neighbour is already marked
							for (int w = 0; w < lightWidth; w++) {
								boolean test = processedColumsPt[w][0] > kappa_s;
								if (test) {
									int ti = Math.round(processedColumsPt[w][2]);
									int ti_1 = ti - 1;
									int t = ti_1 * frameCropHeight;
									int t_max = t + 3 * frameCropHeight;
									int j = Math.round(processedColumsPt[w][1]);
									correctedParts += 1;
									for (int m = t; m < t_max; m++) {
										if ((m >= 0) && (m < lightHeight)) {
											int idx = m * lightWidth;
											idx = j + idx;
											// A pixel is left unmarked when a neighbour already
											// holds the cold mark 0.
											if ((pixelSamples[idx - 1] != 0) && (pixelSamples[idx + 1] != 0)) {
												pixelSamples[idx] = 0;
											}
										}
									}
								}
							}
							ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold column parts: " + correctedParts);
							final int factor = correctedParts;
							boolean continueCorrection = true;
							if (k == 0) {
								if (factor < 10) {continueCorrection = false;}
							} else if (k == 1) {
								if (factor < 100) {continueCorrection = false;}
							} else if (k == 2) {
								if (factor < 1000) {continueCorrection = false;}
							} else if (k == 3) {
								if (factor < 2500) {continueCorrection = false;}
							} else if (k == 4) {
								if (factor < 5000) {continueCorrection = false;}
							}
							// The sample table is dropped each round; the next round allocates a
							// new one.
							coldColumnSamples = null; //clean up
							ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Cold Column Map...");
							// Each band is corrected and written back in turn, as for the hot
							// columns.
							for (int l = 0, l_max = lightChannels; l < l_max; l++) {
								channelSamples = new double[pixelCount];
								((BufferedImage)lightFrame[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, l, channelSamples);
								deltaStrip = (int)(frameHeight / nStrip) + 1;
								final int[][] settings = new int[nStrip][2];
								for (int t = 0, t_max = nStrip; t < t_max; t++) {
									settings[t][0] = t * deltaStrip;
									settings[t][1] = t * deltaStrip + deltaStrip;
									if (settings[t][0] < 2) {settings[t][0] = 2;}
									if (settings[t][1] > frameHeight - 2) {settings[t][1] = frameHeight - 2;}
								}
								CosmeticCorrectionWorker[] smootherWorkers = new CosmeticCorrectionWorker[nStrip];
								for (int t = 0, t_max = nStrip; t < t_max; t++) {
									smootherWorkers[t] = new CosmeticCorrectionWorker(this, settings[t][0], settings[t][1], thresholdFlags[2], thresholdFlags[3], thresholdFlags[4], thresholdFlags[5], thresholdFlags[0], thresholdFlags[1], statsReport_cfaPt);
									TalbeVik.calibrationExecutor.submit(smootherWorkers[t]);
								}
								for (int t = 0, t_max = nStrip; t < t_max; t++) {
									while (!smootherWorkers[t].isDone()) {
										try {
											Thread.sleep(50);
										}
										catch (InterruptedException e) {
											if (smootherWorkers != null) {
												for (int j = 0, j_max = smootherWorkers.length; j < j_max; j++) {
													if (smootherWorkers[j] != null) {
														if (!smootherWorkers[j].isDone()) {
															smootherWorkers[j].cancel(true);
														}
														smootherWorkers[j] = null;
													}
												}
												smootherWorkers = null;
											}
											return null;
										}
									}
									try {
										smootherWorkers[t].get();
										smootherWorkers[t] = null;
									}
									catch (InterruptedException ignore) {cancel(true);}
								    catch (java.util.concurrent.ExecutionException e) {cancel(true);}
									catch (java.util.concurrent.CancellationException e) {cancel(true);}
									if (isCancelled()) {
										if (smootherWorkers != null) {
											for (int j = 0, j_max = smootherWorkers.length; j < j_max; j++) {
												if (smootherWorkers[j] != null) {
													if (!smootherWorkers[j].isDone()) {
														smootherWorkers[j].cancel(true);
													}
													smootherWorkers[j] = null;
												}
											}
											smootherWorkers = null;
										}
										return null;
									}
								}
								smootherWorkers = null;
								((BufferedImage)lightFrame[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, l, channelSamples);
								channelSamples = null;
							}
							if (!continueCorrection) {break;}
						}
					} else {
						ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: no cold column correction...");
					}
					// Drops every CFA-path buffer.
					processedFramePt = null; //cleanup
					channelSamples = null; //clean up
					debayeredSamples = null; //clean up
					pixelSamples = null; //clean up
				}
			}
			// Clears every buffer the cosmetic stage may have set on either path before the final
			// log line.
			coldColumnSamples = null; //clean up
			hotColumnSamples = null; //clean up
			channelSamples = null; //clean up
			pixelSamples = null; //clean up
			debayeredSamples = null; //clean up
			kernelWeights = null; //clean up
			ConsoleWindow.writeLine("2) CALIBRATE: Cosmetic Correction: finished...");
		}
		// Example: pedestal 0.016 with factor 65535 gives slot 48 = 1048.56 and slot 49 = 0.016.
		// Without an adaptive pedestal both are 0, because the constructor reset the level.
		this.lightFrame[48] = (double)pedestalLevel * this.normalizationFactor;
		this.lightFrame[49] = (double)pedestalLevel;
		// Locals are cleared before the null result returns.
		deltaStrip = 0;
		stripSettings = null;
		dFrames = null; //cleanup
		return null;
	}

	
	/**
	 * Runs after calibrate returns; get surfaces any exception from the background run, and only
	 * an ExecutionException is reported. It then drops the references to the light record, the
	 * master files and the work buffers.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {} catch (java.util.concurrent.ExecutionException e) {
			final String why = "LightFrameCalibration";
			ErrorReporter.report(e, why);
		} catch (java.util.concurrent.CancellationException e) {}
		lightFrame = null;
		biasFile = null;
		biasName = null;
		darkFile = null;
		darkName = null;
		flatFile = null;
		flatName = null;
		badPixelFile = null;
		badPixelName = null;
		pixelSamples = null;
		channelSamples = null;
		kernelWeights = null;
	}
	
	/**
	 * Clamps a sample to [0, maxRange]. A negative value becomes 0 and, when addClip is set and
	 * the pixel lies strictly inside the crop window, adds one to clippedPixelCount. Example: with
	 * cropLeft 20, x = 20 is not counted and x = 21 is. Values above maxRange are capped without
	 * being counted.
	 */
	final double clampSample(double val, final double maxRange, final boolean addClip, final int x, final int y) {
		if (val < 0) {
			val = 0;
			// The counter is raised under this calibrator's lock because strip workers may call
			// this method from several threads at once.
			if (addClip && (x > this.cropLeft) && (x < this.cropRight) && (y > this.cropTop) && (y < this.cropBottom)) {
				synchronized (this) {clippedPixelCount++;}
			}
		} else if (val > maxRange) {
			val = maxRange;
		}
		return val;
	}
	
	/**
	 * Fills kernelWeights with a triangle that peaks at sigma and falls to 0 at distance sigma.
	 * With radius 12 and 1000 samples per step it holds 24001 weights: index 0 is at distance -12
	 * and gets 0, index 12000 is at 0 and gets 12.
	 */
	private void buildKernel(final double sigma) {
		kernelResolution = 1000.0;
		// Sample count is span times resolution plus one, so both ends of the span are included.
		int kernelPoints=(int)Math.ceil(((kernelRadius*2)*kernelResolution)+1);
		kernelWeights=new double[kernelPoints];
        for (int i = 0; i < kernelWeights.length; i++) {
            // Converts a sample index back to a signed distance from the kernel centre.
            final double x = -kernelRadius + i / kernelResolution;
            // Strict comparison, so the end points at exactly sigma get 0.
            if (Math.abs(x) < sigma) {
                kernelWeights[i] = sigma - Math.abs(x);
			} else {
			   kernelWeights[i] = 0;
			}
		}
	}
	
	/**
	 * Synchronized, so concurrent hot pixel workers do not lose increments; returns the new total.
	 */
	final synchronized int incrementCorrectionCount() {
		correctedHotPixels++;
		return correctedHotPixels;
	}
	
	/**
	 * SwingWorker entry point; all work happens in calibrate, and done then reports failures and
	 * releases references.
	 */
	@Override
	protected Object doInBackground() {
		return calibrate();
	}
}
