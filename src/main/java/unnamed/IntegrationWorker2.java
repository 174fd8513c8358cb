/*
 * Integrates a stack of image frames into one image on a SwingWorker thread. The constructor
 * records settings and logs a summary. runIntegration takes the geometry from the first loaded
 * frame or from a supplied header, sizes a block buffer from memory, and copies every frame band
 * by band into static memory-mapped FileMapper fields. It then reads the mapped data block by
 * block and channel by channel, keeping one FloatPixelReader queued ahead and running chunkCount
 * FloatPixelCalculator tasks per read. Their output is scattered into an interleaved result image
 * and into optional map files. Geometry and mappings are static and shared by all instances;
 * done() releases the mappings unless keepData is set.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * SwingWorker that receives the integration settings. The constructor only stores them and writes
 * a settings summary to ConsoleWindow and to ConsoleLog.window.
 * The background task loads the frames of an integration into memory-mapped files and integrates them block by block.
 */
public class IntegrationWorker2 extends SwingWorker implements PropertyChangeListener {

	
	/**
	 * Highest unsigned 8-bit value, 2^8 - 1 = 255. clampToByte and scaleToByte cap rejection and
	 * weight map values at this value before narrowing them to a Java byte.
	 */
	private static final short UNSIGNED_BYTE_MAX = (short) (Math.pow(2, 8) - 1);
	
	/**
	 * Loader for each frame, where index i belongs to frame i + 1. runIntegration submits them to
	 * loaderPool and sets each slot to null once its result is taken. cancelFrameTasks also nulls
	 * the slots, and the whole array reference is dropped after the loading loop, so later calls
	 * meet either nulls or a null array.
	 */
	private FrameInput[] frameLoaders;
	
	
	float[][] frameMatrix;
	
	
	/**
	 * Reported in the settings log. When the chosen integration method is not entry 0 of
	 * TalbeVik.integrationMethods, the log adds a note that this mode is forced for drizzle flux
	 * conservation.
	 */
	String integrationMode ;
	/**
	 * Number of frames, taken from frameLoaders.length, or from frameHeader[2] when a header is
	 * given. It sizes the mapped files, the per-frame block buffers, the scratch arrays and the
	 * loading loop, so it must match the loaders when no header is used.
	 */
	int		frameCount;
	/**
	 * Selects the second output path in the byte, int and 16-bit branches. Those paths produce a
	 * 16-bit image scaled by 256, an unscaled float image, or a float image divided by scale. The
	 * float/double branch builds a float result whatever this flag holds.
	 */
	private boolean		debayerFlag;
	/**
	 * Lower and upper rejection thresholds. The constructor writes them into the settings summary,
	 * but runIntegration does not pass them on directly.
	 */
	float 	kappaLow;
	float 	kappaHigh;
	/**
	 * When true, runIntegration runs an LncRejectionWorker over the stored frames and hands its
	 * result array and frameLevels to OutlierRejection.start. In the header path it also causes a
	 * zero-filled image of the right type to be placed in frameResult slot 1.
	 */
	boolean analyseForLnc;
	
	
	/**
	 * Parsed from indexString, where the text none gives 0. Any other text that is not an integer
	 * makes Integer.parseInt throw NumberFormatException out of the constructor. The raw text, not
	 * this number, appears in the log as diffraction protection.
	 */
	int 	index;
	/**
	 * Frame type name. It is compared with TalbeVik.frameTypes entries to choose the log prefix
	 * and summary layout, is used as the base of the mapped file names, and decides whether the
	 * extra light-frame log lines are written.
	 */
	private String 	baseName;
	/**
	 * Static, so each constructed worker overwrites it for every instance. A base name that
	 * matches none of the five frame types leaves the value set by an earlier worker, or null if
	 * no worker has set it yet.
	 */
	static String 	logPrefix;
	
	/**
	 * Rejection filter name. When it equals rejectionFilters[0], only the filter name is logged;
	 * any other filter also logs the kappa values and the rejection map flag.
	 */
	String inputName;
	/**
	 * Logged as the integration weight method in the light-frame summary and not used in the
	 * integration itself.
	 */
	private String errorMessage;


	/**
	 * Weight per frame. In the loading loop, each frame's byte weight image is multiplied by its
	 * entry and stored in stackB as shorts. A frame header replaces this array with the one in
	 * header slot 19, or with null.
	 */
	short[] frameWeights;
	/**
	 * Mirrors frameWeights != null, both at construction and after a header is read. It selects
	 * which set of per-chunk scratch arrays is allocated, and whether a weight segment is part of
	 * the grid size and of the calculator output layout.
	 */
	boolean hasFrameWeights;


	boolean computeStatistics;
	
	
	/**
	 * Handshake with the caller in the no-header path. After the first frame's details are known,
	 * runIntegration sets completed to true and aborted to false. It then polls every 50 ms until
	 * another thread sets aborted to true, and only then creates any mapped file.
	 */
	public boolean completed;
	public  boolean aborted;
	/**
	 * Logged as create rejection map and copied into createRejectionMap, which is the flag
	 * runIntegration reads.
	 */
	boolean aborted2;
	
	
	/**
	 * Requests the weightMap file. The calculator output has a weight segment only when
	 * hasFrameWeights is also true. Without frame weights the map file is still created and
	 * written each block, but with the buffer left as allocated.
	 */
	boolean createWeightMap;
	/**
	 * Requests the normalizationMap float file and one more calculator output segment. This
	 * segment always comes last in the result layout.
	 */
	boolean createNormalizationMap;
	/**
	 * Switches Local Normalization Correction on. While frames load, each frame's centre row is
	 * computed; afterwards a LocalNormalizationWorker runs. runIntegration sets this to false when
	 * findWithFallback cannot find a sample size, which skips the correction for the rest of the
	 * run.
	 */
	boolean clipped;
	int frameIndex ;
	/**
	 * Degree name passed as the subject to findWithFallback. The constructor replaces null with
	 * none, so the equals calls there always have a string to compare.
	 */
	String lncDegree;
	/**
	 * Reported in the summary only when clipped is set.
	 */
	int iterations;

	/**
	 * When true, neither runIntegration nor done() releases integrationMap and stackB, so those
	 * static mappings outlive this worker.
	 */
	private boolean keepData;
	/**
	 * When non-null, fixed slots supply the geometry, data type, colour model parts, weights and
	 * centres: 1, 2, 4, 8 and 9 to 20. The loading loop is skipped, and the frame loaders are
	 * never submitted.
	 */
	private Object[] frameHeader;

	/**
	 * Appended to baseName for the mapped file names and to several log lines about loading, LNC
	 * and integrating.
	 */
	private String integrationSuffix;

	/**
	 * Stored as given. The same constructor argument is also copied into reuseMapping, which is
	 * passed to the FileMapper for integrationMap.
	 */
	private boolean alphaEnabled;

	/**
	 * Passed as the last argument to the FileMapper that holds all frames.
	 */
	private Object[][] mapHeaders;

	/**
	 * Passed, together with cells, to the FileMapper created for stackB.
	 */
	private boolean calibratedMode;

	private Object[][] cells;

	/**
	 * Copied into slot 48 of the returned frame result array at the very end of runIntegration.
	 */
	private double medianLevel;
	

    /**
     * Value sent to setProgress again and again while runIntegration waits on readers and
     * calculators. runIntegration itself does not change it.
     */
    int progressStep;
    /**
     * Per-chunk scratch arrays allocated when hasFrameWeights is true, with the chunk number as
     * the first index. channelData gets only its outer dimension. They are package-visible and are
     * set to null after the pass; readers and calculators are constructed with this worker.
     */
    float[][][] frameData;
    float[][][] channelData;
    float[][][] frameScalesX;
    float[][][] deltas;
    /**
     * Counterpart scratch set allocated when there are no frame weights, again indexed by chunk
     * first. chromaU gets only its outer dimension. All four are set to null after the pass.
     */
    float[][] pixelSums;
    float[][] chromaU;
    float[][] chromaV;
    float[][] alphaPlane;
    /**
     * Per-chunk float rows sized chunkRows times the number of calculator output segments. The
     * segments are the integrated value plus each enabled map, and the sizing must track the
     * scatter layout.
     */
    float[][] grid;
    /**
     * Result array of the LncRejectionWorker, or null when no analysis ran. It is passed to
     * OutlierRejection.start before the pass.
     */
    private Object[] results;
    /**
     * One calculator per chunk for the current read. Each slot is set to null after its result is
     * taken, so cancelAllTasks only finds calculators that are still in flight.
     */
    private FloatPixelCalculator[] chunkIntegrators;
    /**
     * Reader for each read number. The current slot and the next slot are filled at most, because
     * a slot is nulled as soon as its read is consumed.
     */
    private FloatPixelReader[] pipelines;
    /**
     * Per-frame copy of the first left values of energy. It is taken after each read finishes and
     * before the calculators for that read are submitted.
     */
    float[][] imageData;
    /**
     * Short counterpart of imageData, copied from outputRows. It exists only when frame weights
     * are present.
     */
    short[][] integratedWeights;
    /**
     * Volatile flag set to false before each batch of calculators is submitted. Being volatile, a
     * write from any pool thread is visible to every other thread at once.
     */
    volatile boolean flipped;
    /**
     * Per-frame block buffer of blockSize floats. runIntegration allocates it and copies its first
     * left values into imageData after each read completes.
     */
    float[][] energy;
    /**
     * Short per-frame block buffer, allocated only when frame weights exist. Its first left values
     * are copied into integratedWeights after each read.
     */
    short[][] outputRows;
    /**
     * Static map file. Each run that requests it first releases the previous mapping, then
     * replaces it. done() leaves it mapped.
     */
    public static FileMapper rejectionMapFile;
    /**
     * Static weight map file, handled like the rejection map: released and replaced on each run
     * that asks for it.
     */
    public static FileMapper weightMapFile;
    /**
     * Static float normalization map, released and replaced on each run that requests it. It is
     * written with writeFloats at the block's interleaved start.
     */
    public static FileMapper normalizationMapFile;
    /* memory mapped file storing all frames of the integration */
    public static FileMapper integrationMap;
    /* memory mapped file storing the weights per pixel of all frames */
    public static FileMapper stackB;
    /**
     * Samples per frame, pixelsPerFrame * depth, reset to 0 at the start of each run. Example:
     * 4000 x 3000 pixels with 3 bands gives 36,000,000.
     */
    public static int pixelCount = 0;
    public static int imageWidth = 0;
    /**
     * Static image height. computeCentroid and findWithFallback read it together with imageWidth,
     * so both must be set by runIntegration first.
     */
    public static int height = 0;
    /**
     * Pixels in one band. When a header is given it is read from slot 11, not computed from width
     * and height.
     */
    public static int pixelsPerFrame;
    /**
     * Band count, used as the interleave stride of the result and the map buffers, and as the band
     * loop bound when copying frames into the mapping.
     */
    public static int depth = 0;
    /**
     * Holds 0 to depth - 1, giving every PixelInterleavedSampleModel built here an identity band
     * order.
     */
    public static int[] bandIndices;
    public static ColorSpace colorSpace;
    /**
     * cacheEnabled holds the first colour model's hasAlpha() result and bitDepth its
     * getTransparency() result. They fill those argument positions of the ComponentColorModel
     * constructor when the result image is built.
     */
    public static boolean cacheEnabled;
    public static boolean alphaPremultiplied;
    public static int bitDepth;
    public static ColorModel colorModel;
    /**
     * Bytes of one frame at the source data type, at least 1 MiB. It decides how many frames are
     * loaded ahead and is subtracted from half of TalbeVik.maxMemory to get the buffer budget.
     */
    public long bufferBytes;
    /**
     * Copy of the aborted2 argument. When set, the rejection segment sits right after the
     * integrated value in each calculator result.
     */
    boolean createRejectionMap;
    /**
     * Static single-thread executor shared by all instances. Loaders submitted ahead therefore run
     * one at a time, in the order they were submitted.
     */
    protected static ExecutorService loaderPool = Executors.newSingleThreadExecutor();
    /**
     * Allocated as [frameCount][depth] only when the LNC analysis runs, otherwise null. Either way
     * it is passed to OutlierRejection.start.
     */
    double[][] frameLevels;
    /**
     * Passed to OutlierRejection.start together with results and frameLevels.
     */
    double[] offsets;
    /**
     * Comes from StatsUtil.normalizationOf on the first frame result, or from header slot 18. It
     * is reset to 0 at the start of each run.
     */
    double integrationArea;
    /**
     * Comes from slot 15 of the first frame result or slot 8 of the header, and is written back
     * into slot 15 of the returned array.
     */
    private int[] binOffsets;
    /**
     * One row per frame of {x centre, y centre, positive samples per band}. The rows are filled by
     * computeCentroid or read from header slot 20, and are passed to findWithFallback and
     * LocalNormalizationWorker.
     */
    private double[][] frameCenters;
    /**
     * Block-sized scratch values. The short weights are allocated only when there are frame
     * weights and a weight image. Both are set to null after the pass.
     */
    float[] chunkValues;
    short[] chunkWeights;
    /**
     * Copy of the alphaEnabled2 argument, passed to the integrationMap FileMapper.
     */
    private boolean reuseMapping;
	private int[] dimensions;

	/**
	 * Parameters such as integrationMode, kappaLow and kappaHigh have the same names as fields, so
	 * their bare names in the branches below read the arguments, not the fields. baseName and
	 * indexString must not be null, and inputName must not be null for the five logged frame
	 * types.
	 */
	public IntegrationWorker2(
			FrameInput[] frameLoadersIn,
			boolean keepData,
			Object[] frameHeader,
			String integrationMode, 
			boolean debayerFlag,
			float kappaLow,
			float kappaHigh,
			boolean analyseForLnc,
			String indexString,
			String baseName, 
			String inputName,
			String errorMessage, 
			short[] weights, 
			boolean computeStatistics,
			boolean aborted2,
			boolean createWeightMap,
			boolean createNormalizationMap,
			boolean clipped,
			int frameIndex,
			String lncDegree,
			int iterations, 
			String integrationSuffix,
			boolean alphaEnabled2,
			Object[][] mapHeaders,
			boolean calibratedMode,
			Object[][] cells,
			double medianLevel) {

		this.keepData = keepData;
		this.frameHeader = frameHeader;
		this.integrationSuffix = integrationSuffix;
		
		
		// Resets the handshake flags that runIntegration raises after it reads the first frame.
		completed = false;
		aborted = false;
		
		this.frameLoaders = frameLoadersIn;

		this.integrationMode = integrationMode;
		
		// A header supplies the frame count in slot 2, which may differ from the loader count. The
		// header path never touches the loaders.
		if (frameHeader == null) {
			frameCount = frameLoaders.length;
		} else {
			frameCount = (int) frameHeader[2];
		}
		
		this.debayerFlag = debayerFlag;
		this.kappaLow = kappaLow;
		this.kappaHigh = kappaHigh;
		this.analyseForLnc = analyseForLnc;
		
		
		// Only the exact text none maps to 0. The text 0 also parses to 0 but is shown differently
		// in the light-frame log.
		if (indexString.equals("none")) {
			this.index = 0;
		} else {
			this.index = Integer.parseInt(indexString);
		}
		
		this.baseName = baseName;
		
		// Chooses the prefix for frame type entries 0, 1, 2, 3 and 11. Any other base name keeps
		// the static prefix from an earlier worker, which is null if none was ever set.
		if (baseName.equals(talbeVik.TalbeVik.frameTypes[0])) {
			IntegrationWorker2.logPrefix = "6) INTEGRATE: integrate light frames:"; 
		} else if (baseName.equals(talbeVik.TalbeVik.frameTypes[1])) {
			IntegrationWorker2.logPrefix = "2) CALIBRATE: integrate flat frames:"; 
		} else if (baseName.equals(talbeVik.TalbeVik.frameTypes[2])) {
			IntegrationWorker2.logPrefix = "2) CALIBRATE: integrate dark frames:"; 
		} else if (baseName.equals(talbeVik.TalbeVik.frameTypes[3])) {
			IntegrationWorker2.logPrefix = "2) CALIBRATE: integrate bias frames:"; 
		} else if (baseName.equals(talbeVik.TalbeVik.frameTypes[11])) {
			IntegrationWorker2.logPrefix = "2) CALIBRATE: integrate dark flat frames:"; 
		} 
		
		
		this.inputName = inputName;
		
		this.frameWeights = weights;
		
		// A null weight array means there are no per-frame weights. A frame header can later
		// replace both fields.
		if (this.frameWeights == null) {
			this.hasFrameWeights  = false;
		} else {
			this.hasFrameWeights = true;
		}
		
		this.errorMessage = errorMessage;
		this.computeStatistics = computeStatistics;

		this.aborted2 = aborted2;
		this.createWeightMap = createWeightMap;
		this.createNormalizationMap = createNormalizationMap;
		this.clipped = clipped;
		this.frameIndex = frameIndex;
		this.lncDegree = lncDegree;
		this.iterations = iterations;
		
		// Null becomes none, so the later equals calls in findWithFallback always have a string to
		// work with.
		if (this.lncDegree == null) {
			this.lncDegree = "none";
		}
		
		
		this.alphaEnabled = alphaEnabled2;
		// runIntegration reads these two under its own names (reuse of mapped frames, rejection map).
		reuseMapping = alphaEnabled2;
		createRejectionMap = aborted2;
		this.mapHeaders = mapHeaders;
		this.calibratedMode = calibratedMode;

		this.cells = cells;
		this.medianLevel = medianLevel;
		
		// Stays null when baseName matches none of the five frame types, and that null is what the
		// two writes at the end receive.
		String logText = null;
		
		
		// Light frames get the full summary: composition, weights, projection, resampling or
		// drizzle settings, demosaicing, normalization, rejection, the map flags and LNC. Every
		// value is read from the TalbeVik UI at construction time.
		if (baseName.equals(talbeVik.TalbeVik.frameTypes[0])) {
			// The selected combo box item is read now, so the log records the UI state when the
			// worker was created, even if the user changes it before the task runs.
			String composition = logPrefix + " composition: " + talbeVik.TalbeVik.compositionComboBox.getItemAt(talbeVik.TalbeVik.compositionComboBox.getSelectedIndex()) + System.lineSeparator();
			String weightMethod =  logPrefix + " integration weights: " + errorMessage + System.lineSeparator();				
			String projection = (String) talbeVik.TalbeVik.projectionComboBox.getItemAt(talbeVik.TalbeVik.projectionComboBox.getSelectedIndex());
			
			String projectionText = null;
			// Projections other than entry 0 are tagged as only possible in calibrated projective
			// registration mode. The projection value itself is logged either way.
			if (projection.equals(talbeVik.TalbeVik.projections[0])) {
		    	projectionText = logPrefix + " projection of data: " + projection + System.lineSeparator();
		    } else {
		    	projectionText = logPrefix + " projection of data: " + projection + "(only possible in calibrated projective registration mode)" + System.lineSeparator();
		    }
						
			String backgroundNeutralization =null;
			if (talbeVik.TalbeVik.backgroundNeutralizationCheckBox.isSelected() == true){
				backgroundNeutralization = logPrefix + " applying background neutralization in normalization" + System.lineSeparator();
			} else {
				backgroundNeutralization = logPrefix + " NOT applying background neutralization in normalization" + System.lineSeparator();
			}	
			
			
		    // Truncated, not rounded, to three decimals: 1.23456 gives (int)1234.56 = 1234, then
		    // 1.234. The selected item is cast to float first.
		    float scale = (int)(1000*((float) talbeVik.TalbeVik.scaleComboBox.getItemAt(talbeVik.TalbeVik.scaleComboBox.getSelectedIndex())))/(float)1000.;
		    
		    String scalingMethod = null;
		    
		    String bayerPattern = (String) talbeVik.TalbeVik.demosaicAlgorithmComboBox.getItemAt(talbeVik.TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
		    String demosaicPattern = (String) talbeVik.TalbeVik.demosaicPatternComboBox.getItemAt(talbeVik.TalbeVik.demosaicPatternComboBox.getSelectedIndex());
		    String demosaicingParameters = null;
		    String forceCFAText = null;
		    
		    
		    // Wording for the CFA setting in regular and drizzle integration. The Bayer drizzle
		    // branch below replaces this text.
		    if (talbeVik.TalbeVik.forceCfaCheckBox.isSelected()==true) {
				forceCFAText = "Force CFA enabled: forcing demosaicing of frames";
			} else {
				forceCFAText = "Force CFA disabled: only demosaicing frames if frames contain relevant metadata";
			}
			
			
			String integrationMethodString = (String)talbeVik.TalbeVik.integrationMethodComboBox.getItemAt(talbeVik.TalbeVik.integrationMethodComboBox.getSelectedIndex());
		    
		    String regularIntegration = null; 
			
			// report resampling parameters for regular integration, kernel and droplet size for drizzle integration
			if (integrationMethodString .equals(talbeVik.TalbeVik.integrationMethods[0])) {
				String resamplingFilter = (String) talbeVik.TalbeVik.resamplingFilterComboBox.getItemAt(talbeVik.TalbeVik.resamplingFilterComboBox.getSelectedIndex());
				String NUOS = "";
				
				// The NUOS suffix is appended only for filters other than resamplingFilters
				// entries 0 and 1.
				if (talbeVik.TalbeVik.nuosCheckBox.isSelected()) {
					NUOS = "-NUOS";
				} 
				
				// The single | evaluates both equals calls, with no short circuit. Either match
				// gives the plain filter text without the suffix.
				if (resamplingFilter.equals(talbeVik.TalbeVik.resamplingFilters[0]) | resamplingFilter.equals(talbeVik.TalbeVik.resamplingFilters[1])) {
					regularIntegration = logPrefix + " regular integration/no Drizzle: data resampling filter: " + resamplingFilter + System.lineSeparator();
				} else {
					regularIntegration = logPrefix + " regular integration/no Drizzle: data resampling filter: " + resamplingFilter + NUOS + System.lineSeparator();
				}
				
				scalingMethod = logPrefix + " scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
				demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " demosaic algorithm: " + bayerPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicPattern + System.lineSeparator();
			} else {
				
				// Droplet size is truncated to three decimals the same way as scale, after casting
				// the selected item to double.
				float dropSize = (int)(1000*((double) talbeVik.TalbeVik.dropletSizeComboBox.getItemAt(talbeVik.TalbeVik.dropletSizeComboBox.getSelectedIndex())))/(float)1000.;
				String kernelString = (String) talbeVik.TalbeVik.kernelComboBox.getItemAt(talbeVik.TalbeVik.kernelComboBox.getSelectedIndex());

				if (integrationMethodString .equals(talbeVik.TalbeVik.integrationMethods[1])) {

					regularIntegration = logPrefix + " Drizzle integration: kernel: " + kernelString + System.lineSeparator() + logPrefix + " Drizzle integration: droplet size: " + dropSize + "x pixel" + System.lineSeparator();
					scalingMethod = logPrefix + " Drizzle integration: scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
					demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " demosaic algorithm: " + bayerPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicPattern + System.lineSeparator();
				} else if (integrationMethodString .equals(talbeVik.TalbeVik.integrationMethods[2])) {

					regularIntegration = logPrefix + " Bayer Drizzle integration: kernel: " + kernelString + System.lineSeparator() +
							logPrefix + " Bayer Drizzle integration: droplet size: " + dropSize + "x pixel" + System.lineSeparator();					
					scalingMethod = logPrefix + " Bayer Drizzle integration: scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
					
					// For Bayer drizzle, the demosaic algorithm is logged as a fixed label for
					// each group of listed entries. Any entry outside those groups is reported as
					// demosaicAlgorithms[0].
					if (bayerPattern.equals(talbeVik.TalbeVik.demosaicAlgorithms[5]) | bayerPattern.equals(talbeVik.TalbeVik.demosaicAlgorithms[7]) | bayerPattern.equals(talbeVik.TalbeVik.demosaicAlgorithms[9])) { //HaSII
						bayerPattern = "haSIINIIBayerDrizzleDemosaicString";
					} else if (bayerPattern.equals(talbeVik.TalbeVik.demosaicAlgorithms[8])) { //OIII
						bayerPattern = "OIIIBayerDrizzleDemosaicString";
					} else if (bayerPattern.equals(talbeVik.TalbeVik.demosaicAlgorithms[6])) { //hBeta
						bayerPattern = "hBetaBayerDrizzleDemosaicString";
					} else if (bayerPattern.equals(talbeVik.TalbeVik.demosaicAlgorithms[11]) | bayerPattern.equals(talbeVik.TalbeVik.demosaicAlgorithms[12]) | bayerPattern.equals(talbeVik.TalbeVik.demosaicAlgorithms[13])) { 
						bayerPattern = "dualHaOIIIBayerDrizzleDemosaicString";
					} else { 
						bayerPattern = talbeVik.TalbeVik.demosaicAlgorithms[0];
					}
										
					// Bayer drizzle replaces the CFA wording with text about Bayer CFA processing,
					// and the log then states that frames are not demosaiced.
					if (talbeVik.TalbeVik.forceCfaCheckBox.isSelected()==true) {
						forceCFAText = "Force CFA enabled: forcing Bayer CFA processing";
					} else {
						forceCFAText = "Force CFA disabled: only processing Bayer CFA frames if frames contain relevant metadata";
					}
											
					demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " NOT demosaicing (Bayer Drizzle)"  + System.lineSeparator() + logPrefix + " demosaic algorithm: " + bayerPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicPattern + System.lineSeparator();
		
				}
			}

			
			String statisticalFiltering;
			// Filter entry 0 logs only the filter name. Every other filter also logs LNC analysis,
			// kappa values, diffraction protection and the rejection map flag.
			if (this.inputName.equals(talbeVik.TalbeVik.rejectionFilters[0])) {			
				statisticalFiltering = logPrefix + " outlier rejection filter: " + this.inputName + System.lineSeparator();
			} else {
				
				// Diffraction protection shows the raw index text, except that 0 is shown as none.
				String LNCRejectionIndex = indexString;					
				if (LNCRejectionIndex.equals("0")) {
					LNCRejectionIndex = "none";
				}
				
				statisticalFiltering =  logPrefix + " outlier rejection local normalization: " + this.analyseForLnc + System.lineSeparator() + logPrefix + " outlier rejection filter: " + this.inputName + System.lineSeparator() + logPrefix + " outlier rejection kappa low: " + this.kappaLow + System.lineSeparator() +  logPrefix + " outlier rejection kappa high: " + this.kappaHigh + System.lineSeparator() + logPrefix + " outlier rejection diffraction protection: " + LNCRejectionIndex + System.lineSeparator() + logPrefix + " create rejection map: " + this.aborted2 + System.lineSeparator();								
			}
			
			String LNCString;

			// Degree and iterations are listed only when clipped is set.
			if (this.clipped == true) {
				
				LNCString = 
						logPrefix + " use Local Normalization Correction: " + this.clipped + System.lineSeparator() + 
						logPrefix + " Local Normalization Correction degree: " + this.lncDegree + System.lineSeparator() + 
						logPrefix + " Local Normalization Correction iterations: " + this.iterations + System.lineSeparator();
			} else {
				LNCString = logPrefix + " use Local Normalization Correction: " + this.clipped + System.lineSeparator();
			}
		
			
			String integrationModeText = logPrefix + " integration mode: " + this.integrationMode + System.lineSeparator(); 

			// Drizzle methods get a note that the integration mode is forced for flux
			// conservation.
			if (!integrationMethodString.equals(talbeVik.TalbeVik.integrationMethods[0])) {
				integrationModeText = logPrefix + " integration mode: " + this.integrationMode + "(" + integrationMethodString + " so forcing " + this.integrationMode + " integration mode for flux conservation of drizzle integration)" + System.lineSeparator();					
			}						
			
			
			String normalizationMode = (String) talbeVik.TalbeVik.normalizationModeComboBox.getItemAt(talbeVik.TalbeVik.normalizationModeComboBox.getSelectedIndex());
			String normalizationMethodString = (String) talbeVik.TalbeVik.normalizationMethodComboBox.getItemAt(talbeVik.TalbeVik.normalizationMethodComboBox.getSelectedIndex());

			String normalizationText =	logPrefix + " normalization mode: " + normalizationMode + System.lineSeparator() + logPrefix + " normalization method: " + normalizationMethodString + System.lineSeparator(); 
	
			String weightsText;
			
			// One line per frame with 1-based frame numbers, taken from the constructor's array. A
			// header read later can still replace that array.
			if (this.hasFrameWeights) {
				weightsText = logPrefix + " integrating with the following weights per frame: " + System.lineSeparator();

				for (int i = 0; i < this.frameWeights.length; i++) {
					weightsText = weightsText + logPrefix + " frame: " + (i+1) + " weight: " + this.frameWeights[i] + System.lineSeparator();
				}

			} else {
				weightsText = logPrefix + " no integration weights per frame " + System.lineSeparator();
			}		
			
			
			// Summary order: prefix start line, composition, weights, projection, mode,
			// resampling, scaling, demosaicing, normalization, background neutralization, frame
			// count and type, rejection, map flags, LNC.
			logText = 
					logPrefix + " starting integration task..." + System.lineSeparator() + 
					composition + 
					weightMethod + 
					weightsText +
					projectionText +
					integrationModeText +
					regularIntegration + 
					scalingMethod + 
					demosaicingParameters +
					normalizationText +
					backgroundNeutralization +
					logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + 
					logPrefix + " frame type: " + this.baseName + System.lineSeparator() +
					statisticalFiltering + 
					logPrefix + " create weight map (MBB and/or Drizzle): " + this.createWeightMap + System.lineSeparator() + 
					logPrefix + " create normalization map: " + this.createNormalizationMap + System.lineSeparator() + 
					LNCString;

		} else if (baseName.equals(talbeVik.TalbeVik.frameTypes[1])) {
			// Flat frames are the only calibration type whose summary includes a normalization
			// block, with mode regular, the flat normalization method and the blur method.
			String normalizationText;
			integrationMode = this.integrationMode;
		    kappaLow = this.kappaLow;
		    kappaHigh = this.kappaHigh;
		    // In the calibration branches, the rejection lines are built first into logText and
		    // then appended after the header lines.
		    String statisticalFiltering = this.inputName;
		    String blurString = (String) talbeVik.TalbeVik.flatBlurMethodComboBox.getItemAt(talbeVik.TalbeVik.flatBlurMethodComboBox.getSelectedIndex());
		    String normalizationMethodString = (String) talbeVik.TalbeVik.flatNormalizationMethodComboBox.getItemAt(talbeVik.TalbeVik.flatNormalizationMethodComboBox.getSelectedIndex());

			normalizationText = logPrefix + " normalization mode: " + "regular" + System.lineSeparator() + 
								logPrefix + " normalization method: " + normalizationMethodString  + System.lineSeparator() +
								logPrefix + " blur method: " + blurString  + System.lineSeparator();
			
			// Filter entry 0 logs only the filter name; other filters add the kappa values and the
			// rejection map flag, taken from aborted2.
			if (statisticalFiltering.equals(talbeVik.TalbeVik.rejectionFilters[0])) {
				
				logText = logPrefix + " outlier rejection filter: " + statisticalFiltering + System.lineSeparator();
				
			} else {
				
				logText = logPrefix + " outlier rejection filter: " + statisticalFiltering + System.lineSeparator() +
								   logPrefix + " outlier rejection kappa low : " + kappaLow + System.lineSeparator() + 
								   logPrefix + " outlier rejection kappa high: " + kappaHigh + System.lineSeparator() + 
								   logPrefix + " create rejection map: " + this.aborted2 + System.lineSeparator();
				
			}
					
			// Calibration frames always report the resampling filter as not applicable.
			String integrationModeText = logPrefix + " integration mode: " + integrationMode + System.lineSeparator();
			String regularIntegration = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
		    String demosaicPattern = (String) talbeVik.TalbeVik.demosaicAlgorithmComboBox.getItemAt(talbeVik.TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
		    String demosaicMethod = (String) talbeVik.TalbeVik.demosaicPatternComboBox.getItemAt(talbeVik.TalbeVik.demosaicPatternComboBox.getSelectedIndex());
		    String forceCFAText;
			if (talbeVik.TalbeVik.forceCfaCheckBox.isSelected()==true) {
				forceCFAText = "Force CFA enabled: forcing Bayer CFA processing of frames";
			} else {
				forceCFAText = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
			}
			// Calibration frames are reported as not demosaiced, because calibration works on CFA
			// pixels, while the demosaic settings are still listed.
			String demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix  + " demosaic algorithm: " + demosaicPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicMethod + System.lineSeparator();
		    // The final flat summary is header lines, mode, resampling, demosaicing,
		    // normalization, count and type, followed by the rejection lines built above.
		    logText =  logPrefix + " starting integration task..." + System.lineSeparator() + 
					   integrationModeText + 
					   regularIntegration +
					   demosaicingParameters +
					   normalizationText +
					   logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.baseName + System.lineSeparator() +
					   logText;
			
		} else if (baseName.equals(talbeVik.TalbeVik.frameTypes[2])) {
			// Dark frames get the same summary as flats except for the normalization and blur
			// lines.
			integrationMode = this.integrationMode;
		    kappaLow = this.kappaLow;
		    kappaHigh = this.kappaHigh;
		    String statisticalFiltering = this.inputName;
			
			if (statisticalFiltering.equals(talbeVik.TalbeVik.rejectionFilters[0])) {
				logText = logPrefix + " outlier rejection filter: " + statisticalFiltering + System.lineSeparator();	
			} else {
				logText = logPrefix + " outlier rejection filter: " + statisticalFiltering + System.lineSeparator() +
								   logPrefix + " outlier rejection kappa low : " + kappaLow + System.lineSeparator() + 
								   logPrefix + " outlier rejection kappa high: " + kappaHigh + System.lineSeparator() + 
								   logPrefix + " create rejection map: " + this.aborted2 + System.lineSeparator();
			}
			
			String integrationModeText = logPrefix + " integration mode: " + integrationMode + System.lineSeparator();
			String regularIntegration = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
			String demosaicPattern = (String) talbeVik.TalbeVik.demosaicAlgorithmComboBox.getItemAt(talbeVik.TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
		    String demosaicMethod = (String) talbeVik.TalbeVik.demosaicPatternComboBox.getItemAt(talbeVik.TalbeVik.demosaicPatternComboBox.getSelectedIndex());
		    String forceCFAText;
			if (talbeVik.TalbeVik.forceCfaCheckBox.isSelected()==true) {
				forceCFAText = "Force CFA enabled: forcing Bayer CFA processing of frames";
			} else {
				forceCFAText = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
			}
			String demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix  + " demosaic algorithm: " + demosaicPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicMethod + System.lineSeparator();
		    logText =  logPrefix + " starting integration task..." + System.lineSeparator() + 
					   integrationModeText + 
					   regularIntegration +
					   demosaicingParameters +
					   logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.baseName + System.lineSeparator() +
					   logText;
			
		} else if (baseName.equals(talbeVik.TalbeVik.frameTypes[3])) {
			// Bias frames use the same layout as dark frames, with the same rejection and demosaic
			// lines.
			integrationMode = this.integrationMode;
		    kappaLow = this.kappaLow;
		    kappaHigh = this.kappaHigh;
		    String statisticalFiltering = this.inputName;
			
			if (statisticalFiltering.equals(talbeVik.TalbeVik.rejectionFilters[0])) {
				logText = logPrefix + " outlier rejection filter: " + statisticalFiltering + System.lineSeparator();	
			} else {
				logText = logPrefix + " outlier rejection filter: " + statisticalFiltering + System.lineSeparator() +
								   logPrefix + " outlier rejection kappa low : " + kappaLow + System.lineSeparator() + 
								   logPrefix + " outlier rejection kappa high: " + kappaHigh + System.lineSeparator() + 
								   logPrefix + " create rejection map: " + this.aborted2 + System.lineSeparator();
			}
			
			String integrationModeText = logPrefix + " integration mode: " + integrationMode + System.lineSeparator();
			String regularIntegration = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
			String demosaicPattern = (String) talbeVik.TalbeVik.demosaicAlgorithmComboBox.getItemAt(talbeVik.TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
		    String demosaicMethod = (String) talbeVik.TalbeVik.demosaicPatternComboBox.getItemAt(talbeVik.TalbeVik.demosaicPatternComboBox.getSelectedIndex());
		    String forceCFAText;
			if (talbeVik.TalbeVik.forceCfaCheckBox.isSelected()==true) {
				forceCFAText = "Force CFA enabled: forcing Bayer CFA processing of frames";
			} else {
				forceCFAText = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
			}
			String demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix  + " demosaic algorithm: " + demosaicPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicMethod + System.lineSeparator();
		    logText =  logPrefix + " starting integration task..." + System.lineSeparator() + 
					   integrationModeText + 
					   regularIntegration +
					   demosaicingParameters +
					   logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.baseName + System.lineSeparator() +
					   logText;
		} else if (baseName.equals(talbeVik.TalbeVik.frameTypes[11])) {
			// Dark flat frames, entry 11 of frameTypes, use the same layout as dark and bias
			// frames.
			integrationMode = this.integrationMode;
		    kappaLow = this.kappaLow;
		    kappaHigh = this.kappaHigh;
		    String statisticalFiltering = this.inputName;
			
			if (statisticalFiltering.equals(talbeVik.TalbeVik.rejectionFilters[0])) {
				logText = logPrefix + " outlier rejection filter: " + statisticalFiltering + System.lineSeparator();	
			} else {
				logText = logPrefix + " outlier rejection filter: " + statisticalFiltering + System.lineSeparator() +
								   logPrefix + " outlier rejection kappa low : " + kappaLow + System.lineSeparator() + 
								   logPrefix + " outlier rejection kappa high: " + kappaHigh + System.lineSeparator() + 
								   logPrefix + " create rejection map: " + this.aborted2 + System.lineSeparator();
			}
			
			String integrationModeText = logPrefix + " integration mode: " + integrationMode + System.lineSeparator();
			String regularIntegration = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
			String demosaicPattern = (String) talbeVik.TalbeVik.demosaicAlgorithmComboBox.getItemAt(talbeVik.TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
		    String demosaicMethod = (String) talbeVik.TalbeVik.demosaicPatternComboBox.getItemAt(talbeVik.TalbeVik.demosaicPatternComboBox.getSelectedIndex());
		    String forceCFAText;
			if (talbeVik.TalbeVik.forceCfaCheckBox.isSelected()==true) {
				forceCFAText = "Force CFA enabled: forcing Bayer CFA processing of frames";
			} else {
				forceCFAText = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
			}
			String demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix  + " demosaic algorithm: " + demosaicPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicMethod + System.lineSeparator();
		    logText =  logPrefix + " starting integration task..." + System.lineSeparator() + 
					   integrationModeText + 
					   regularIntegration +
					   demosaicingParameters +
					   logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.baseName + System.lineSeparator() +
					   logText;
			
		}
				
		
		// The summary is written twice: to the local ConsoleWindow, and through ConsoleLog.window
		// as a writeLineToConsoleString message.
		ConsoleWindow.writeLine(logText);
		ConsoleLog.window.sendToWorker("writeLineToConsoleString", 0, 0, logText, null, 0, 0);
	}

	

	/**
	 * Reflects header slot 2 when a header was given, otherwise the loader count.
	 */
	public int getFrameCount() {
		return frameCount;
	}


	public int[] getDimensions() {
		return dimensions;
	}

	/**
	 * Forwards "progress" property changes to the main progress bar.
	 *
	 * @param e the property change event carrying the new progress value
	 */
@Override
public void propertyChange(final PropertyChangeEvent e) {
      // runIntegration's setProgress calls include 1 at the start, up to 25 after loading, 98
      // after the pass and 100 at the end.
      if ("progress" == e.getPropertyName()) {
            // get the integer value of the progress
            int progress = (Integer) e.getNewValue();
            // update it in the main window
            TalbeVik.progressBar.setValue(progress);
        }
    }


  /** Logs the size of one frame in megabytes and returns it in gigabytes. */
  public double getFrameSize(){
	  // Example: bufferBytes 72,000,000 is logged as 69 MB, from 68.66 rounded, and 0.067 is
	  // returned after dividing by 1024^3. The log goes to ConsoleHub.console, not ConsoleHub.log.
	  ConsoleWindow.writeLine(logPrefix+" got size of 1 frame: "+((int) Math.round(bufferBytes  / (1024.0 * 1024.0)))+" MegaBytes");
	  ConsoleHub.console.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix+" got size of 1 frame: "+((int) Math.round(bufferBytes  / (1024.0 * 1024.0)))+" MegaBytes", null, 0, 0 );
	return (double) (bufferBytes/(1024.0*1024.0*1024.0));
  }

  /** Logs the data size of one frame in mega pixels and returns it in giga pixels. */
  public double getDataSize(){
	// Example: pixelCount 36,000,000 is logged as 34 mega pixels, from 34.33 rounded, and 0.0335
	// is returned, where mega and giga are powers of 1024.
	ConsoleWindow.writeLine(logPrefix+" got datasize (# of pixels * # of channels) of 1 frame: " + ((int)Math.round(pixelCount/(1024.0*1024.0)))+" Mega Pixels");
	ConsoleHub.console.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix+" got datasize (# of pixels * # of channels) of 1 frame: " + ((int)Math.round(pixelCount/(1024.0*1024.0)))+" Mega Pixels" , null, 0, 0 );
	return (double) (pixelCount/(1024.0*1024.0*1024.0));
  }

  public static int getPixelCount(){
	// Logs the exact count on every call as well as returning it, so each call adds a console
	// line.
	ConsoleWindow.writeLine(logPrefix+" got datasize (# of pixels * # of channels) of 1 frame: " + pixelCount+" pixels ");
	ConsoleHub.console.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix+" got datasize (# of pixels * # of channels) of 1 frame: " + pixelCount+" pixels " , null, 0, 0 );
	return pixelCount;
  }

	/**
	 * Caps the value at UNSIGNED_BYTE_MAX and casts it to byte, without scaling.
	 */
	private static byte clampToByte(double d) {
		// Example: 300 is capped to 255 and cast to byte -1, bit pattern 0xFF; 200 casts to -56,
		// which reads back as 200 when treated as unsigned. There is no lower clamp: -3.7
		// truncates to -3.
		if (d > UNSIGNED_BYTE_MAX) d = UNSIGNED_BYTE_MAX;
		return (byte) (int) d;
	}

	private static byte scaleToByte(double d) {
		// Scales by 6.5535 / 256 before capping. 10,000 becomes 255.99 and is capped at 255, while
		// 1,000 becomes 25.6 and truncates to 25.
		double s = (d * 6.5535) / 256;
		if (s > UNSIGNED_BYTE_MAX) s = UNSIGNED_BYTE_MAX;
		return (byte) (int) s;
	}

	/**
	 * Cancels any unfinished frame loader tasks and clears their references.
	 */
	private void cancelFrameTasks() {
		// Loaders that have already finished are not cancelled, only dropped. cancel(true) may
		// interrupt a running loader. Every non-null slot ends up null, so a second call does
		// nothing.
		if (frameLoaders != null) {
			for (int i = 0; i < frameLoaders.length; i++) {
				if (frameLoaders[i] != null) {
					if (!frameLoaders[i].isDone()) {
						frameLoaders[i].cancel(true);
					}
					frameLoaders[i] = null;
				}
			}
		}
	}



	/**
	 * Cancels any unfinished pipeline and chunk integrator tasks and clears their references.
	 */
	private void cancelAllTasks() {
		// Readers and calculators are handled the same way. The arrays themselves stay allocated,
		// so later code can keep indexing them.
		if (pipelines != null) {
			for (int i = 0; i < pipelines.length; i++) {
				if (pipelines[i] != null) {
					if (!pipelines[i].isDone()) {
						pipelines[i].cancel(true);
					}
					pipelines[i] = null;
				}
			}
		}
		if (chunkIntegrators != null) {
			for (int i = 0; i < chunkIntegrators.length; i++) {
				if (chunkIntegrators[i] != null) {
					if (!chunkIntegrators[i].isDone()) {
						chunkIntegrators[i].cancel(true);
					}
					chunkIntegrators[i] = null;
				}
			}
		}
	}


    /**
     * Returns the last frame's result array, with the integrated image in slot 1, the LNC result
     * in 27, binOffsets in 15 and medianLevel in 48. It returns null when cancelled, when a
     * mapping is refused, or when interrupted near the end. Most waits poll isCancelled and cancel
     * the loaders, readers and calculators before returning.
     */
    protected Object[] runIntegration() {
        // A cancel that arrives before the run starts exits before any static field is reset.
        if (isCancelled()) {
            cancelFrameTasks();
            cancelAllTasks();
            return null;
        }
        setProgress(1);
        Object[] frameResult = null;
        // Static geometry is reset because the fields are shared with earlier runs. Until one of
        // the two paths below assigns them, they read 0.
        imageWidth = 0;
        height = 0;
        pixelsPerFrame = 0;
        depth = 0;
        pixelCount = 0;
        int dataType = 0;
        integrationArea = 0.0;
        binOffsets = null;
        // The defaults match the first tier below and are always overwritten by it.
        long bufferLimit = 268435455L;
        long bufferLimit2 = 134217727L;
        // Tiers on TalbeVik.sensorGain, with bufferLimit2 half of bufferLimit in each. Example:
        // 4500 lands in the second tier, 536,870,911 and 268,435,455 bytes; exactly 8000 takes
        // 1,073,741,823 and 536,870,911.
        if (TalbeVik.sensorGain < 4000.0) {
            bufferLimit = 268435455L;  // 256 Megs
            bufferLimit2 = 134217727L;  // 128 Megs
        } else if ((TalbeVik.sensorGain >= 4000.0) && (TalbeVik.sensorGain < 5000.0)) {
            bufferLimit = 536870911L;  // 512 Megs
            bufferLimit2 = 268435455L;  // 256 Megs
        } else if ((TalbeVik.sensorGain >= 5000.0) && (TalbeVik.sensorGain < 6000.0)) {
            bufferLimit = 671088639L;  // 640 Megs
            bufferLimit2 = 335544319L;  // 320 Megs
        } else if ((TalbeVik.sensorGain >= 6000.0) && (TalbeVik.sensorGain < 7000.0)) {
            bufferLimit = 805306367L;  // 768 Megs
            bufferLimit2 = 402653183L;  // 384 Megs
        } else if ((TalbeVik.sensorGain >= 7000.0) && (TalbeVik.sensorGain < 8000.0)) {
            bufferLimit = 939524095L;  // 896 Megs
            bufferLimit2 = 469762047L;  // 448 Megs
        } else if ((TalbeVik.sensorGain >= 8000.0) && (TalbeVik.sensorGain < 10000.0)) {
            bufferLimit = 1073741823L;  // 1024 Megs
            bufferLimit2 = 536870911L;  // 512 Megs
        } else if ((TalbeVik.sensorGain >= 10000.0) && (TalbeVik.sensorGain < 14000.0)) {
            bufferLimit = 1610612735L;  // 1536 Megs
            bufferLimit2 = 805306367L;  // 768 Megs
        } else if ((TalbeVik.sensorGain >= 14000.0) && (TalbeVik.sensorGain < 20000.0)) {
            bufferLimit = 2147483647L;  // 2048 Megs
            bufferLimit2 = 1073741823L;  // 1024 Megs
        } else if ((TalbeVik.sensorGain >= 20000.0) && (TalbeVik.sensorGain < 30000.0)) {
            bufferLimit = 2684354558L;  // 2560 Megs
            bufferLimit2 = 1342177279L;  // 1280 Megs
        } else if ((TalbeVik.sensorGain >= 30000.0) && (TalbeVik.sensorGain < 40000.0)) {
            bufferLimit = 3221225470L;  // 3072 Megs
            bufferLimit2 = 1610612735L;  // 1536 Megs
        } else {
            bufferLimit = 4294967294L;  // 4096 Megs
            bufferLimit2 = 2147483647L;  // 2048 Megs
        }
        // Initial 512 MiB budget, replaced once bufferBytes is known in either path.
        long availableMemory = 536870912L;  /* 512 MegaBytes */
        boolean noWeightImage = false;
        // frameNumber stays 1 until the loading loop starts, so the frame-1 tests before that loop
        // always hold, in both paths.
        int frameNumber = 1;
        // At most one of these two flags is set; both 0 means one frame is loaded at a time. Only
        // the no-header path sets them.
        int twoFrames = 0;
        int fourFrames = 0;
        if (frameHeader == null) {
            /* load the first frame to get the image parameters */
            ConsoleWindow.writeLine(logPrefix + " loading 1st frame");
            // The start line for the shared log is written only for light frames, entry 0 of
            // frameTypes.
            if (baseName.equals(TalbeVik.frameTypes[0])) {
                ConsoleHub.log.writeLineAndGetStart(logPrefix + " loading frames of integration" + integrationSuffix + " ...");
            }
            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loading 1st frame", null, 0, 0);
            try {
                // Only frame 1 is submitted here. The loading loop later reuses this result for
                // frame 1 and does not load it again.
                loaderPool.submit(frameLoaders[0]);
                // Polls every 100 ms so that a cancel is noticed while the single loader thread is
                // busy.
                while (!frameLoaders[0].isDone()) {
                    if (isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    Thread.sleep(100);
                }
                frameResult = (Object[]) frameLoaders[0].get();
                // A loader that reports failure still returns a result. Its slot 42, if set, goes
                // into column 10 of the first AppState.frameRecords row whose column-0 file has
                // the same path text.
                if (frameLoaders[0].hasFailed()) {
                    double[] deltaTable = null;
                    if (frameResult[42] != null) {
                        deltaTable = (double[]) frameResult[42];
                    }
                    File failedFile = frameLoaders[0].getFile();
                    int length = AppState.frameRecords.length;
                    for (int i = 0; i < length; i++) {
                        File recordedFile = (File) AppState.frameRecords[i][0];
                        if (failedFile.toString().equals(recordedFile.toString())) {
                            AppState.frameRecords[i][10] = deltaTable;
                            break;
                        }
                    }
                }
                // Dropping the loader reference lets its data be collected. cancelFrameTasks skips
                // null slots.
                frameLoaders[0] = null;
                System.gc();
            } catch (InterruptedException e) {
                // Every failure here cancels the worker. The isCancelled check after the try then
                // returns null, having cancelled any remaining tasks.
                cancel(true);
            } catch (ExecutionException e) {
                ErrorReporter.report(e, "GeneralImageLoader");
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }
            if (isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            ConsoleWindow.writeLine(logPrefix + " got frame details, setting up integration task...");
            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " got frame details, setting up integration task...", null, 0, 0);
            // Always true here, because frameNumber is still 1.
            if (frameNumber == 1) {
                /* from the first image, get the image parameters */
                imageWidth = ((BufferedImage) frameResult[1]).getWidth();
                height = ((BufferedImage) frameResult[1]).getHeight();
                // Example: 4000 x 3000 gives 12,000,000 pixels per band; with 3 bands pixelCount
                // is 36,000,000.
                pixelsPerFrame = imageWidth * height;
                depth = ((BufferedImage) frameResult[1]).getRaster().getNumBands();
                dataType = ((BufferedImage) frameResult[1]).getRaster().getDataBuffer().getDataType();
                pixelCount = pixelsPerFrame * depth;
                // Identity band order 0 to depth - 1, used by every interleaved sample model built
                // in this run.
                bandIndices = new int[depth];
                for (int i = 0; i < depth; i++) {
                    bandIndices[i] = i;
                }
                colorSpace = ((BufferedImage) frameResult[1]).getColorModel().getColorSpace();
                cacheEnabled = ((BufferedImage) frameResult[1]).getColorModel().hasAlpha();
                alphaPremultiplied = ((BufferedImage) frameResult[1]).getColorModel().isAlphaPremultiplied();
                bitDepth = ((BufferedImage) frameResult[1]).getColorModel().getTransparency();
                // Rebuilt as a ComponentColorModel of the source data type, so each result image
                // reuses the first frame's colour space and alpha settings.
                colorModel = new ComponentColorModel(colorSpace, cacheEnabled, alphaPremultiplied, bitDepth, dataType);
                binOffsets = (int[]) frameResult[15];
                integrationArea = StatsUtil.normalizationOf(frameResult);
                // Bytes per sample follow the DataBuffer type: 1, 2, 4 or 8, and 8 for any other
                // type. Example: 36,000,000 16-bit samples give 72,000,000 bytes.
                if (dataType == DataBuffer.TYPE_BYTE) {
                    bufferBytes = pixelCount;  // 8-bit data type
                } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                    bufferBytes = pixelCount * 2L;  // 16-bit data type
                } else if (dataType == DataBuffer.TYPE_INT | dataType == DataBuffer.TYPE_FLOAT) {
                    bufferBytes = pixelCount * 4L;  // 32-bit data type
                } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                    bufferBytes = pixelCount * 8L;  // 64-bit data type
                } else {
                    bufferBytes = pixelCount * 8L;  // in doubt, presume 64-bit data type
                }
                // Frames under 1 MiB count as 1 MiB. A 512 x 512 single-band byte frame of 262,144
                // bytes counts as 1,048,576.
                if (bufferBytes < 1048576L) {  // < 1 MB image buffer
                    bufferBytes = 1048576L;
                }
                // Below bufferLimit2, four frames load ahead; strictly between the limits, two;
                // otherwise one. A value exactly equal to bufferLimit2 falls into the one-frame
                // case. Example: 72,000,000 is below 134,217,727, so four frames load ahead.
                if (bufferBytes < bufferLimit2) {
                    fourFrames = 1;
                    twoFrames = 0;
                } else if (bufferBytes > bufferLimit2 && bufferBytes < bufferLimit) {
                    fourFrames = 0;
                    twoFrames = 1;
                } else {
                    twoFrames = 0;
                    fourFrames = 0;
                }
                // Half of TalbeVik.maxMemory minus one frame. When maxMemory is small this can be
                // negative, which later drives the buffer size down to its floor.
                availableMemory = (long) (0.5 * TalbeVik.maxMemory) - bufferBytes;
                // A weight image in slot 10 of the first frame decides whether stackB and the
                // chunk weight buffer are created.
                if ((byte[][][]) frameResult[10] != null) {
                    noWeightImage = false;
                } else {
                    noWeightImage = true;
                }
            }
            // Signals that the geometry is ready, then waits for another thread to set aborted to
            // true. A cancel during the wait returns null before any mapped file exists.
            completed = true;
            aborted = false;
            /* wait until the integration may proceed */
            while (!aborted) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    cancelFrameTasks();
                    cancelAllTasks();
                    return null;
                }
            }
        } else {
            // Header slots: 9 width, 10 height, 11 pixels per band, 12 bands, 1 data type, 13 to
            // 17 colour model parts, 8 bin offsets, 18 area, 19 weights, 20 centres, 4
            // weight-image flag. A slot of a different boxed type makes the cast throw
            // ClassCastException.
            imageWidth = (Integer) frameHeader[9];
            height = (Integer) frameHeader[10];
            pixelsPerFrame = (Integer) frameHeader[11];
            depth = (Integer) frameHeader[12];
            pixelCount = pixelsPerFrame * depth;
            bandIndices = new int[depth];
            for (int i = 0; i < depth; i++) {
                bandIndices[i] = i;
            }
            dataType = (Integer) frameHeader[1];
            colorSpace = (ColorSpace) frameHeader[13];
            cacheEnabled = (Boolean) frameHeader[14];
            alphaPremultiplied = (Boolean) frameHeader[15];
            bitDepth = (Integer) frameHeader[16];
            colorModel = (ColorModel) frameHeader[17];
            binOffsets = (int[]) frameHeader[8];
            integrationArea = (Double) frameHeader[18];
            // Header weights replace the constructor's weights, including replacing them with
            // null.
            if (frameHeader[19] == null) {
                frameWeights = null;
                hasFrameWeights = false;
            } else {
                frameWeights = (short[]) frameHeader[19];
                hasFrameWeights = true;
            }
            frameCenters = (double[][]) frameHeader[20];
            // Same size rule as the first-frame path. fourFrames and twoFrames stay 0 because
            // nothing is loaded here.
            if (dataType == DataBuffer.TYPE_BYTE) {
                bufferBytes = pixelCount;  // 8-bit data type
            } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                bufferBytes = pixelCount * 2L;  // 16-bit data type
            } else if (dataType == DataBuffer.TYPE_INT | dataType == DataBuffer.TYPE_FLOAT) {
                bufferBytes = pixelCount * 4L;  // 32-bit data type
            } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                bufferBytes = pixelCount * 8L;  // 64-bit data type
            } else {
                bufferBytes = pixelCount * 8L;  // in doubt, presume 64-bit data type
            }
            if (bufferBytes < 1048576L) {  // < 1 MB image buffer
                bufferBytes = 1048576L;
            }
            availableMemory = (long) (0.5 * TalbeVik.maxMemory) - bufferBytes;
            // The header's boolean in slot 4 plays the role of the first frame's weight image.
            if ((Boolean) frameHeader[4]) {  // data has weight image
                noWeightImage = false;
            } else {
                noWeightImage = true;
            }
            // A fresh 50-slot result array. Slot 1 is filled only when LNC or the LNC analysis
            // will run.
            frameResult = new Object[50];
            // A zero-filled image with the header geometry and data type goes into slot 1, because
            // both LNC workers are constructed with frameResult.
            if (clipped || analyseForLnc) {
                if (dataType == DataBuffer.TYPE_BYTE) {
                    byte[] bands = new byte[pixelCount];
                    DataBufferByte byteBuffer = new DataBufferByte(bands, pixelCount);
                    // A scanline stride of imageWidth * depth and band offsets 0 to depth - 1 give
                    // the same interleaved layout as the result image built later.
                    WritableRaster theRaster = WritableRaster.createWritableRaster(
                            new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, imageWidth, height, depth,
                                    imageWidth * depth, bandIndices), byteBuffer, null);
                    frameResult[1] = new BufferedImage(colorModel, theRaster, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                    short[] bands = new short[pixelCount];
                    DataBufferUShort ushortBuffer = new DataBufferUShort(bands, pixelCount);
                    WritableRaster theRaster = WritableRaster.createWritableRaster(
                            new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, imageWidth, height, depth,
                                    imageWidth * depth, bandIndices), ushortBuffer, null);
                    frameResult[1] = new BufferedImage(colorModel, theRaster, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_INT) {
                    int[] bands = new int[pixelCount];
                    DataBufferInt intBuffer = new DataBufferInt(bands, pixelCount);
                    WritableRaster theRaster = WritableRaster.createWritableRaster(
                            new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, imageWidth, height, depth,
                                    imageWidth * depth, bandIndices), intBuffer, null);
                    frameResult[1] = new BufferedImage(colorModel, theRaster, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_FLOAT) {
                    float[] bands = new float[pixelCount];
                    DataBufferFloat floatBuffer = new DataBufferFloat(bands, pixelCount);
                    WritableRaster theRaster = WritableRaster.createWritableRaster(
                            new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, height, depth,
                                    imageWidth * depth, bandIndices), floatBuffer, null);
                    frameResult[1] = new BufferedImage(colorModel, theRaster, false, new Properties());
                } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                    double[] bands = new double[pixelCount];
                    DataBufferDouble doubleBuffer = new DataBufferDouble(bands, pixelCount);
                    WritableRaster theRaster = WritableRaster.createWritableRaster(
                            new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, imageWidth, height, depth,
                                    imageWidth * depth, bandIndices), doubleBuffer, null);
                    frameResult[1] = new BufferedImage(colorModel, theRaster, false, new Properties());
                } else {
                    float[] bands = new float[pixelCount];
                    DataBufferFloat floatBuffer = new DataBufferFloat(bands, pixelCount);
                    WritableRaster theRaster = WritableRaster.createWritableRaster(
                            new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, height, depth,
                                    imageWidth * depth, bandIndices), floatBuffer, null);
                    frameResult[1] = new BufferedImage(colorModel, theRaster, false, new Properties());
                }
            }
        }
        // A cancel from either path is caught here, before the buffer size is computed.
        if (isCancelled()) {
            cancelFrameTasks();
            cancelAllTasks();
            return null;
        }
        // One chunk per thread of TalbeVik.threadCount. The block is split into this many equal
        // parts for the calculators.
        int chunkCount = TalbeVik.threadCount;
        // The upper bound on the number of pixel positions one read buffer may hold.
        long threadBufferElements = 16777216L;
        long memoryLimit = availableMemory;
        long requestedBufferSize;
        long usefulSize;
        // Bytes per pixel position across all frames, doubled: 4 or 8 per frame for the value plus
        // 2 for the weight when weights exist. Example: 20 frames, 32-bit, no weights give 2 * 80
        // * 16,777,216 = 2,684,354,560 bytes; with memoryLimit 1,000,000,000, usefulSize is
        // 6,250,000.
        if (frameWeights != null) {
            // Type codes up to 4 cover byte, ushort, short, int and float, all budgeted at 4 bytes
            // per sample.
            if (dataType <= 4) {  // up to 32-bit data types
                requestedBufferSize = 2L * (frameCount * 4L + frameCount * 2L) * threadBufferElements;
                if (requestedBufferSize > memoryLimit) {
                    requestedBufferSize = memoryLimit;
                }
                usefulSize = requestedBufferSize / (2L * (frameCount * 4L + frameCount * 2L));
            } else {  // 64-bit data type
                requestedBufferSize = 2L * (frameCount * 8L + frameCount * 2L) * threadBufferElements;
                if (requestedBufferSize > memoryLimit) {
                    requestedBufferSize = memoryLimit;
                }
                usefulSize = requestedBufferSize / (2L * (frameCount * 8L + frameCount * 2L));
            }
        } else if (dataType <= 4) {  // up to 32-bit data types
            requestedBufferSize = 2L * (frameCount * 4L) * threadBufferElements;
            if (requestedBufferSize > memoryLimit) {
                requestedBufferSize = memoryLimit;
            }
            usefulSize = requestedBufferSize / (2L * (frameCount * 4L));
        } else {  // 64-bit data type
            requestedBufferSize = 2L * (frameCount * 8L) * threadBufferElements;
            if (requestedBufferSize > memoryLimit) {
                requestedBufferSize = memoryLimit;
            }
            usefulSize = requestedBufferSize / (2L * (frameCount * 8L));
        }
        // Clamps to one band's pixels and to 16M positions, then raises to at least 8K per thread.
        // The floor is applied last, so for a tiny frame or a negative budget the buffer can
        // exceed the frame.
        if (usefulSize > pixelsPerFrame) {
            usefulSize = pixelsPerFrame;
        }
        if (usefulSize > 16777216L) {
            usefulSize = 16777216L;  // 16M
        }
        if (usefulSize < chunkCount * 8 * 1024) {
            usefulSize = chunkCount * 8 * 1024;
        }
        /* number of pixels each thread receives, a multiple of 8K pixels across all threads */
        int chunkRows = (int) (usefulSize / (chunkCount * 8 * 1024) * (chunkCount * 8 * 1024)) / chunkCount;
        // Also used as blockSize for the pass and as the read buffer length given to each
        // FileMapper.
        int readBufferElements = chunkRows * chunkCount;
        // Both figures are divided by 1024 and rounded for the log line.
        String memoryInfo = logPrefix + " using read buffer of " + (int) Math.round(readBufferElements / 1024.0) + " KiloBytes"
                + System.lineSeparator() + logPrefix + " integration buffer consumes " + (int) Math.round(requestedBufferSize / 1024.0)
                + " KiloBytes of RAM memory";
        // The load-ahead mode is reported only when frames will actually be loaded.
        if (frameHeader == null) {
            if (fourFrames != 0) {
                memoryInfo = memoryInfo + System.lineSeparator() + logPrefix + " loading 4 frames while writing them to file mapper...";
            } else if (twoFrames != 0) {
                memoryInfo = memoryInfo + System.lineSeparator() + logPrefix + " loading 2 frames while writing them to file mapper...";
            } else {
                memoryInfo = memoryInfo + System.lineSeparator() + logPrefix + " loading 1 frame at a time and writing it to the file mapper...";
            }
        }
        ConsoleWindow.writeLine(memoryInfo);
        ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, memoryInfo, null, 0, 0);
        // Always true at this point, so integrationMap is created for every run, with or without a
        // header.
        if (frameNumber == 1) {
            // Named from baseName and integrationSuffix, with one slot per frame of pixelCount
            // samples of the source data type. reuseMapping and mapHeaders are passed through.
            integrationMap = new FileMapper(baseName + integrationSuffix, frameCount, pixelCount, dataType, readBufferElements, reuseMapping, mapHeaders);
            // When the mapping is refused, a dialog is shown and the worker cancels itself,
            // returning null.
            if (!integrationMap.mapped) {  // check if mapping was permitted by the security manager
                ErrorDialog permissions = new ErrorDialog();
                JTextArea permissionsText = new JTextArea();
                permissionsText.append("The file system is set to Read-Only or" + System.lineSeparator());
                permissionsText.append("the OS security manager doesn't allow the application to use file mapping" + System.lineSeparator());
                permissionsText.append(System.lineSeparator());
                permissionsText.append("Please fix this problem by using another file system, or set the file system to Read/Write mode");
                permissionsText.append("Or inform the security manager that file mapping should be allowed");
                permissions.showMessage(permissionsText);
                cancel(true);
                if (isCancelled()) {
                    cancelFrameTasks();
                    cancelAllTasks();
                    return null;
                }
            }
            ConsoleWindow.writeLine(logPrefix + " created memory to file mapper for main integration task");
            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " created memory to file mapper for main integration task", null, 0, 0);
            // The single & evaluates both sides. stackB exists only with frame weights and a
            // weight image, and the writes into it later check the same condition.
            if ((frameWeights != null) & !noWeightImage) {
                String stackName = baseName + "-weights";
                // Weights are stored as unsigned 16-bit values, one slot per frame, matching the
                // short products written in the loading loop.
                stackB = new FileMapper(stackName + integrationSuffix, frameCount, pixelCount, DataBuffer.TYPE_USHORT, readBufferElements, calibratedMode, cells);
                if (!stackB.mapped) {  // check if mapping was permitted by the security manager
                    ErrorDialog permissions = new ErrorDialog();
                    JTextArea permissionsText = new JTextArea();
                    permissionsText.append("The file system is set to Read-Only or" + System.lineSeparator());
                    permissionsText.append("the OS security manager doesn't allow the application to use file mapping" + System.lineSeparator());
                    permissionsText.append(System.lineSeparator());
                    permissionsText.append("Please fix this problem by using another file system, or set the file system to Read/Write mode");
                    permissionsText.append("Or inform the security manager that file mapping should be allowed");
                    permissions.showMessage(permissionsText);
                    cancel(true);
                    if (isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                }
                ConsoleWindow.writeLine(logPrefix + " created memory to file mapper for integration with weights per pixel");
                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " created memory to file mapper for integration with weights per pixel", null, 0, 0);
            }
        }
        if (isCancelled()) {
            cancelFrameTasks();
            cancelAllTasks();
            return null;
        }
        // Per-block map buffers, interleaved like the image with readBufferElements * depth
        // entries. They are written after each block at rowNo * depth.
        byte[] rejectionBytes = null;
        byte[] weightBytes = null;
        float[] normalizationValues = null;
        // One row of three values per frame. It is filled by computeCentroid during loading when
        // clipped is set.
        // With a header, the centres read from it are kept.
        if (frameHeader == null || frameCenters == null) {
            frameCenters = new double[frameCount][3];
        }
        Object[] lncResult = null;
        // Releases the previous static rejection mapping before replacing it with a single-slot
        // byte mapping of pixelCount entries.
        if (createRejectionMap) {
            if (rejectionMapFile != null) {
                rejectionMapFile.release();
                rejectionMapFile = null;
            }
            rejectionMapFile = new FileMapper("rejectionMap", 1, pixelCount, DataBuffer.TYPE_BYTE, readBufferElements, false, (Object[][]) null);
            rejectionBytes = new byte[readBufferElements * depth];
            ConsoleWindow.writeLine(logPrefix + " created memory to file mapper for rejection map");
            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " created memory to file mapper for rejection map", null, 0, 0);
        }
        // The weight map is likewise a single-slot byte mapping, replaced on each run that
        // requests it.
        if (createWeightMap) {
            if (weightMapFile != null) {
                weightMapFile.release();
                weightMapFile = null;
            }
            weightMapFile = new FileMapper("weightMap", 1, pixelCount, DataBuffer.TYPE_BYTE, readBufferElements, false, (Object[][]) null);
            weightBytes = new byte[readBufferElements * depth];
            ConsoleWindow.writeLine(logPrefix + " created memory to file mapper for drizzle/MBB weight map");
            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " created memory to file mapper for drizzle/MBB weight map", null, 0, 0);
        }
        // The normalization map is float, so the map values are stored without narrowing.
        if (createNormalizationMap) {
            if (normalizationMapFile != null) {
                normalizationMapFile.release();
                normalizationMapFile = null;
            }
            normalizationMapFile = new FileMapper("normalizationMap", 1, pixelCount, DataBuffer.TYPE_FLOAT, readBufferElements, false, (Object[][]) null);
            normalizationValues = new float[readBufferElements * depth];
            ConsoleWindow.writeLine(logPrefix + " created memory to file mapper for normalization map");
            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " created memory to file mapper for normalization map", null, 0, 0);
        }
        // 8-bit source data. Frames are copied into the mapping as bytes, and the result is an
        // 8-bit image, or a 16-bit image scaled by 256 when debayerFlag is set.
        if (dataType == DataBuffer.TYPE_BYTE) {
            chunkIntegrators = new FloatPixelCalculator[chunkCount];
            // Scratch arrays indexed by chunk are allocated before the frames load, so their size
            // depends only on chunkCount and frameCount.
            if (hasFrameWeights) {
                frameData = new float[chunkCount][frameCount][2];
                channelData = new float[chunkCount][][];
                frameScalesX = new float[chunkCount][frameCount][2];
                deltas = new float[chunkCount][frameCount][2];
            } else {
                pixelSums = new float[chunkCount][frameCount];
                chromaU = new float[chunkCount][];
                chromaV = new float[chunkCount][frameCount];
                alphaPlane = new float[chunkCount][frameCount];
            }
            // The grid row length is chunkRows times (1 + rejection + weight map with frame
            // weights + normalization). Example: rejection and normalization maps without frame
            // weights give chunkRows * 3; a weight map without frame weights adds nothing.
            if (!createRejectionMap) {
                if (hasFrameWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            grid = new float[chunkCount][chunkRows];
                        } else {
                            grid = new float[chunkCount][2 * chunkRows];
                        }
                    } else if (!createNormalizationMap) {
                        grid = new float[chunkCount][chunkRows * 2];
                    } else {
                        grid = new float[chunkCount][chunkRows * 3];
                    }
                } else if (!createNormalizationMap) {
                    grid = new float[chunkCount][chunkRows];
                } else {
                    grid = new float[chunkCount][2 * chunkRows];
                }
            } else if (hasFrameWeights) {
                if (!createWeightMap) {
                    if (!createNormalizationMap) {
                        grid = new float[chunkCount][chunkRows * 2];
                    } else {
                        grid = new float[chunkCount][chunkRows * 3];
                    }
                } else if (!createNormalizationMap) {
                    grid = new float[chunkCount][chunkRows * 3];
                } else {
                    grid = new float[chunkCount][chunkRows * 4];
                }
            } else if (!createNormalizationMap) {
                grid = new float[chunkCount][chunkRows * 2];
            } else {
                grid = new float[chunkCount][chunkRows * 3];
            }
            // Frames are loaded only without a header. With a header, the frames are expected to
            // be in integrationMap already.
            if (frameHeader == null) {  // load frames only if they were not already loaded
                // Buffers reused for every frame: frameBytes holds one band of one frame and
                // weightData the matching weights. Both are allocated at frame 1.
                byte[] frameBytes = null;
                short[] weightData = null;
                // Frame 1 is not loaded again: its result from before the loop is still in
                // frameResult and goes straight to the copy below.
                for (frameNumber = 1; frameNumber <= frameCount; frameNumber++) {
                    if (fourFrames != 0) {
                        if (frameNumber != 1) {
                            // Submitting loader index frameNumber + 2 keeps three loads queued
                            // beyond the one awaited. With six frames, indices 1, 2 and 3 are
                            // queued at frame 1, then 4 at frame 2 and 5 at frame 3.
                            if (frameNumber + 2 < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber + 2]);
                            }
                            try {
                                // Waits for loader index frameNumber - 1, the current frame,
                                // polling every 100 ms and checking for cancel.
                                while (!frameLoaders[frameNumber - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100);
                                }
                                frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                                // Failed loads are recorded the same way as for the first frame
                                // before the loader slot is dropped.
                                if (frameLoaders[frameNumber - 1].hasFailed()) {
                                    double[] deltaTable = null;
                                    if (frameResult[42] != null) {
                                        deltaTable = (double[]) frameResult[42];
                                    }
                                    File failedFile = frameLoaders[frameNumber - 1].getFile();
                                    int length = AppState.frameRecords.length;
                                    for (int i = 0; i < length; i++) {
                                        File recordedFile = (File) AppState.frameRecords[i][0];
                                        if (failedFile.toString().equals(recordedFile.toString())) {
                                            AppState.frameRecords[i][10] = deltaTable;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameNumber - 1] = null;
                                ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                ErrorReporter.report(e, "GeneralImageLoader");
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                        } else {  // frameNumber == 1, preload the next frames
                            if (frameNumber < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber]);
                            }
                            if (frameNumber + 1 < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber + 1]);
                            }
                            if (frameNumber + 2 < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber + 2]);
                            }
                        }
                    } else if (twoFrames != 0) {
                        if (frameNumber != 1) {
                            if (frameNumber < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber]);
                            }
                            try {
                                while (!frameLoaders[frameNumber - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100);
                                }
                                frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                                if (frameLoaders[frameNumber - 1].hasFailed()) {
                                    double[] deltaTable = null;
                                    if (frameResult[42] != null) {
                                        deltaTable = (double[]) frameResult[42];
                                    }
                                    File failedFile = frameLoaders[frameNumber - 1].getFile();
                                    int length = AppState.frameRecords.length;
                                    for (int i = 0; i < length; i++) {
                                        File recordedFile = (File) AppState.frameRecords[i][0];
                                        if (failedFile.toString().equals(recordedFile.toString())) {
                                            AppState.frameRecords[i][10] = deltaTable;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameNumber - 1] = null;
                                ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                ErrorReporter.report(e, "GeneralImageLoader");
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                        } else {  // frameNumber == 1, preload the next frame
                            if (frameNumber < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber]);
                            }
                        }
                    } else if (frameNumber != 1) {  // load one frame at a time
                        try {
                            if (frameNumber <= frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber - 1]);
                            }
                            while (!frameLoaders[frameNumber - 1].isDone()) {
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                Thread.sleep(100);
                            }
                            frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                            if (frameLoaders[frameNumber - 1].hasFailed()) {
                                double[] deltaTable = null;
                                if (frameResult[42] != null) {
                                    deltaTable = (double[]) frameResult[42];
                                }
                                File failedFile = frameLoaders[frameNumber - 1].getFile();
                                int length = AppState.frameRecords.length;
                                for (int i = 0; i < length; i++) {
                                    File recordedFile = (File) AppState.frameRecords[i][0];
                                    if (failedFile.toString().equals(recordedFile.toString())) {
                                        AppState.frameRecords[i][10] = deltaTable;
                                        break;
                                    }
                                }
                            }
                            frameLoaders[frameNumber - 1] = null;
                            ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                            System.gc();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "GeneralImageLoader");
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                    }
                    // With clipped set, each frame's bounding-box centre and positive-sample count
                    // go into its frameCenters row. This includes frame 1, computed from the
                    // result loaded before the loop.
                    if (clipped) {
                        frameCenters[frameNumber - 1] = computeCentroid(frameResult);
                        ConsoleWindow.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition");
                        ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition", null, 0, 0);
                    }
                    if (isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    // The band buffer is allocated once, from the first frame's geometry, and
                    // reused for every later frame.
                    if (frameNumber == 1) {
                        frameBytes = new byte[pixelsPerFrame];
                    }
                    // write frame data to memory mapped file
                    try {
                        // Each band is gathered from the raster and written as one run at offset
                        // plane * pixelsPerFrame in slot frameNumber - 1, so the mapping holds
                        // each frame band after band.
                        for (int plane = 0; plane < depth; plane++) {
                            for (int row = 0; row < height; row++) {
                                int targetRow = row * imageWidth;
                                for (int column = 0; column < imageWidth; column++) {
                                    // The row-major index is column + row * imageWidth. Casting to
                                    // byte keeps the sample's low 8 bits.
                                    frameBytes[column + targetRow] = (byte) ((BufferedImage) frameResult[1]).getRaster().getSample(column, row, plane);
                                }
                            }
                            integrationMap.writeBytes(plane * pixelsPerFrame, frameBytes, frameNumber - 1);
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                        }
                        ConsoleWindow.writeLine(logPrefix + " wrote frame: " + frameNumber + " to file mapper");
                        ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " wrote frame: " + frameNumber + " to file mapper", null, 0, 0);
                        if (frameWeights != null) {
                            // Slot 10 holds the weight image as [band][row][column] bytes; a frame
                            // without one skips the weight write.
                            byte[][][] weights = (byte[][][]) frameResult[10];
                            if ((weights != null) & !noWeightImage) {
                                if (frameNumber == 1) {
                                    weightData = new short[pixelsPerFrame];
                                }
                                for (int plane = 0; plane < depth; plane++) {
                                    for (int row = 0; row < height; row++) {
                                        int targetRow = row * imageWidth;
                                        for (int column = 0; column < imageWidth; column++) {
                                            // Each weight byte is multiplied by this frame's
                                            // weight and cast to short, and a product above 32,767
                                            // keeps only its low 16 bits. Example: 100 * 300 =
                                            // 30,000.
                                            weightData[column + targetRow] = (short) (weights[plane][row][column] * frameWeights[frameNumber - 1]);
                                        }
                                    }
                                    stackB.writeShorts(plane * pixelsPerFrame, weightData, frameNumber - 1);
                                    if (isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                }
                                ConsoleWindow.writeLine(logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper");
                                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper", null, 0, 0);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        String title = "Frames can't be integrated";
                        String message = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        JOptionPane.showMessageDialog(TalbeVik.parent, message, title, JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon3);
                        cancel(true);
                    }
                    // A plain return is enough here. Loaders queued ahead are cancelled later in
                    // done().
                    if (isCancelled()) {
                        return null;
                    }
                    // Maps loading onto progress 1 to 25. Example: frame 5 of 20 gives 5 / 20 * 24
                    // + 1 = 7.
                    setProgress((int) ((double) frameNumber / frameCount * 24.0 + 1.0));
                    // Every result except the last is dropped. The last frame's array is kept and
                    // becomes the returned result, with slot 1 replaced by the integrated image.
                    if (frameNumber < frameCount) {
                        frameResult[1] = null;
                        frameResult = null;
                    }
                }
                frameLoaders = null;
                System.gc();
            }
            if (isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            // The loading phase always ends at 25, even when it was skipped because of a header.
            setProgress(25);
            if (clipped) {
                ConsoleHub.log.writeLineAndGetStart(logPrefix + " performing Local Normalization Correction on frames of integration" + integrationSuffix + " ...");
                ConsoleHub.log.setActive(true);
                ConsoleWindow.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);
                int nSample = -1;
                // Tries the configured degree and then earlier NameTable names. -1 turns LNC off
                // for the rest of the run and drops the centres.
                nSample = findWithFallback(frameCount, lncDegree, frameCenters);
                if (nSample == -1) {
                    clipped = false;
                    frameCenters = null;
                    ConsoleWindow.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);
                } else {
                    // The normalizer gets the worker, the last frame's result array, the sample
                    // size and the per-frame centres, and runs on AppState.lncExecutor.
                    LocalNormalizationWorker normalizer = new LocalNormalizationWorker(this, frameResult, nSample, frameCenters);
                    AppState.lncExecutor.submit(normalizer);
                    // A cancel here stops only the normalizer and returns immediately; done()
                    // cancels the remaining tasks.
                    while (!normalizer.isDone()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        if (isCancelled()) {
                            normalizer.cancel(true);
                            normalizer = null;
                            return null;
                        }
                    }
                    lncResult = null;
                    try {
                        // The LNC result is kept until the end, where it is stored in slot 27 of
                        // the returned array.
                        lncResult = (Object[]) normalizer.get();
                    } catch (InterruptedException e) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        ErrorReporter.report(e, "LNCWorker");
                        cancel(true);
                    } catch (CancellationException e) {
                        cancel(true);
                    }
                    normalizer = null;
                    if (isCancelled()) {
                        return null;
                    }
                }
                ConsoleHub.log.setActive(false);
            }
            System.gc();
            results = null;
            // The analysis needs frameLevels, sized per frame and band, before the worker starts.
            // Its result feeds OutlierRejection.start.
            if (analyseForLnc) {
                ConsoleHub.log.writeLineAndGetStart(logPrefix + " analysing frames of integration" + integrationSuffix + " for Local Normalization Correction");
                ConsoleHub.log.setActive(true);
                frameLevels = new double[frameCount][depth];
                LncRejectionWorker lncRejecter = new LncRejectionWorker(this, frameResult);
                AppState.lncExecutor.submit(lncRejecter);
                while (!lncRejecter.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        lncRejecter.cancel(true);
                        lncRejecter = null;
                        return null;
                    }
                }
                try {
                    results = (Object[]) lncRejecter.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, "LNCRejectionWorker");
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                lncRejecter = null;
                if (isCancelled()) {
                    return null;
                }
                ConsoleHub.log.setActive(false);
            }
            // The source image in slot 1 is dropped only after both LNC workers have finished with
            // frameResult.
            frameResult[1] = null;  // free memory
            System.gc();
            int blockSize = readBufferElements;
            // Per-frame block buffers. Example: 20 frames with blockSize 6,225,920 floats take
            // 498,073,600 bytes for energy, and the same again for imageData.
            energy = new float[frameCount][blockSize];
            outputRows = null;
            if (frameWeights != null) {
                outputRows = new short[frameCount][blockSize];
            }
            imageData = new float[frameCount][blockSize];
            if (frameWeights != null) {
                integratedWeights = new short[frameCount][blockSize];
            }
            /* number of reads = blocks per frame * channels */
            int readers = (pixelsPerFrame / blockSize + 1) * depth;
            // Example: 12,000,000 pixels, blockSize 6,225,920 and 3 bands give (1 + 1) * 3 = 6
            // slots, one for each read the loop makes.
            pipelines = new FloatPixelReader[readers];
            // Starts at -1 so that the first increment gives read 0.
            int readNo = -1;
            if (isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            if (baseName.equals(TalbeVik.frameTypes[0])) {
                ConsoleHub.log.writeLineAndGetStart(logPrefix + " integrating " + frameCount + " frames of integration" + integrationSuffix + " ... ");
            }
            ConsoleHub.log.setActive(false);
            ConsoleWindow.writeLineAndGetStart(logPrefix + " starting actual integration...");
            ConsoleHub.log.sendToWorker("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " starting actual integration...", null, 0, 0);
            // Rejection state is set up from the analysis results before the pass;
            // OutlierRejection.finish runs after it.
            OutlierRejection.start(results, frameLevels, offsets);
            int left = 0;
            int right = 0;
            int row = 0;
            if (!debayerFlag) {
                // The whole result, interleaved by band, is filled block by block and wrapped into
                // the byte raster at the end.
                byte[] stack0 = new byte[pixelCount];
                float[] stackF = null;
                chunkValues = new float[blockSize];
                chunkWeights = null;
                if (frameWeights != null && !noWeightImage) {
                    chunkWeights = new short[blockSize];
                }
                // rowNo counts pixel positions within a band, not image rows, and each block
                // covers blockSize positions in every band. lastRow only trims the log text for
                // the last, partial block.
                for (int rowNo = 0; rowNo < pixelsPerFrame; rowNo += blockSize) {
                    int lastRow = rowNo + blockSize;
                    if (pixelsPerFrame - rowNo < blockSize) {
                        lastRow = pixelsPerFrame;
                    }
                    ConsoleWindow.replaceLastLine(logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow);
                    ConsoleHub.log.sendToWorker("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow, null, 0, 0);
                    for (int channelNo = 0; channelNo < depth; channelNo++) {
                        readNo++;
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // keep the reader of the next block one step ahead
                        if (readNo == 0) {
                            pipelines[readNo] = new FloatPixelReader(this, rowNo, channelNo, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo]);
                            // The first read also starts the second: the next band of the same
                            // block, or band 0 of the next block for a single-band image.
                            if (channelNo + 1 < depth) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            } else if (rowNo + blockSize < pixelsPerFrame) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            }
                        } else if (channelNo + 1 < depth) {
                            pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo + 1]);
                        } else if (rowNo + blockSize < pixelsPerFrame) {
                            pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo + 1]);
                        }
                        // Polls every 100 ms, repeating progressStep to the progress bar.
                        while (!pipelines[readNo].isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(progressStep);
                        }
                        try {
                            setProgress(progressStep);
                            // get() surfaces any reader exception. left is the count copied below;
                            // right and row are passed to every calculator.
                            pipelines[readNo].get();
                            left = pipelines[readNo].getLeft();
                            right = pipelines[readNo].getRight();
                            row = pipelines[readNo].getRow();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "FloatPixelReader");
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                        pipelines[readNo] = null;
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // Snapshots the first left values of each frame's energy and outputRows
                        // rows into imageData and integratedWeights before the calculators start.
                        // The next read is already queued on readerExecutor.
                        for (int k = 0; k < frameCount; k++) {
                            System.arraycopy(energy[k], 0, imageData[k], 0, left);
                            if (frameWeights != null) {
                                System.arraycopy(outputRows[k], 0, integratedWeights[k], 0, left);
                            }
                        }
                        // Reset before every batch, so no calculator of this batch sees a value
                        // left from the previous one.
                        flipped = false;
                        // Each calculator gets its chunk index, and the scatter below reads its
                        // results as positions i * chunkRows to (i + 1) * chunkRows - 1 of the
                        // block.
                        for (int i = 0; i < chunkCount; i++) {
                            chunkIntegrators[i] = new FloatPixelCalculator(this, i, chunkRows, row, right);
                            TalbeVik.pixelPool.submit(chunkIntegrators[i]);
                        }
                        // Waits on the calculators in index order with a 20 ms poll and scatters
                        // each result as soon as that calculator is done.
                        for (int i = 0; i < chunkCount; i++) {
                            while (!chunkIntegrators[i].isDone()) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                }
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(progressStep);
                            }
                            try {
                                stackF = (float[]) chunkIntegrators[i].get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                            chunkIntegrators[i] = null;
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            // chunk data are written to the integrated stack and the requested maps
                            for (int n = 0; n < chunkRows; n++) {
                                int bufferOffset = channelNo + (i * chunkRows + n) * depth;
                                int targetOffset = channelNo + (rowNo + i * chunkRows + n) * depth;
                                // Skips positions past the end of the image, which the last block
                                // and an oversized buffer produce.
                                if (targetOffset < pixelCount) {
                                    // Truncated to int, then to byte. 200.7 stores 200 as byte
                                    // -56, which has the bits an unsigned reader sees as 200.
                                    stack0[targetOffset] = (byte) (int) stackF[n];
                                    if (createRejectionMap) {
                                        // A calculator result is laid out in segments of chunkRows
                                        // values. The integrated value comes first, followed by
                                        // only the requested maps (weights only with frame weights), in the order rejection,
                                        // weight, normalization. The index of each map segment
                                        // therefore depends on which maps before it are enabled,
                                        // and this nesting has to match whatever the calculator
                                        // writes.
                                        rejectionBytes[bufferOffset] = clampToByte(stackF[chunkRows + n]);
                                        // The weight segment exists only with frame weights, so
                                        // with rejection on it is segment 2, and normalization
                                        // moves to 3 when it is present.
                                        if (hasFrameWeights && createWeightMap) {
                                            weightBytes[bufferOffset] = scaleToByte(stackF[2 * chunkRows + n]);
                                            if (createNormalizationMap) {
                                                normalizationValues[bufferOffset] = stackF[3 * chunkRows + n];
                                            }
                                        } else if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = stackF[2 * chunkRows + n];
                                        }
                                    } else if (hasFrameWeights && createWeightMap) {
                                        weightBytes[bufferOffset] = scaleToByte(stackF[chunkRows + n]);
                                        if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = stackF[2 * chunkRows + n];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationValues[bufferOffset] = stackF[chunkRows + n];
                                    }
                                }
                            }
                        }
                    }
                    // Map blocks are written once per block, after all bands, at rowNo * depth,
                    // the block's interleaved start. The whole buffer is written each time.
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int mapOffset = rowNo * depth;
                        if (createRejectionMap) {
                            rejectionMapFile.writeBytes(mapOffset, rejectionBytes, 0);
                        }
                        if (createWeightMap) {
                            weightMapFile.writeBytes(mapOffset, weightBytes, 0);
                        }
                        if (createNormalizationMap) {
                            normalizationMapFile.writeFloats(mapOffset, normalizationValues, 0);
                        }
                    }
                }
                // The per-frame block buffers are dropped before the result image is built, to
                // free memory first.
                chunkWeights = null;
                chunkValues = null;
                energy = null;
                outputRows = null;
                imageData = null;
                integratedWeights = null;
                ConsoleWindow.writeLine(logPrefix + " constructing integration result");
                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                // The result array becomes the raster's backing buffer, with the same interleaved
                // layout as the map buffers.
                DataBufferByte byteBuffer = new DataBufferByte(stack0, pixelCount);
                WritableRaster theRaster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, imageWidth, height,
                        depth, imageWidth * depth, bandIndices), byteBuffer, null);
                // The colour model is rebuilt from the saved parts with the raster's data type,
                // here byte.
                ComponentColorModel Cm = new ComponentColorModel(colorSpace, cacheEnabled, alphaPremultiplied, bitDepth,
                        theRaster.getDataBuffer().getDataType());
                frameResult[1] = new BufferedImage(Cm, theRaster, false, new Properties());
                // Slot 27 is null when LNC was off or found no sample size.
                frameResult[27] = lncResult;
            } else {
                // 256 widens 8-bit results into 16-bit values: 255 becomes 65,280 and 100.5
                // becomes 25,728.
                float scale = (float) Math.pow(2.0, 8.0);
                short[] stack2 = new short[pixelCount];
                float[] stackF = null;
                chunkValues = new float[blockSize];
                chunkWeights = null;
                if (frameWeights != null && !noWeightImage) {
                    chunkWeights = new short[blockSize];
                }
                // Same block, read-ahead and calculator scheme as the 8-bit output path; only the
                // stored value and the result type differ.
                for (int rowNo = 0; rowNo < pixelsPerFrame; rowNo += blockSize) {
                    int lastRow = rowNo + blockSize;
                    if (pixelsPerFrame - rowNo < blockSize) {
                        lastRow = pixelsPerFrame;
                    }
                    ConsoleWindow.replaceLastLine(logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow);
                    ConsoleHub.log.sendToWorker("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow, null, 0, 0);
                    for (int channelNo = 0; channelNo < depth; channelNo++) {
                        readNo++;
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        if (readNo == 0) {
                            pipelines[readNo] = new FloatPixelReader(this, rowNo, channelNo, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo]);
                            if (channelNo + 1 < depth) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            } else if (rowNo + blockSize < pixelsPerFrame) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            }
                        } else if (channelNo + 1 < depth) {
                            pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo + 1]);
                        } else if (rowNo + blockSize < pixelsPerFrame) {
                            pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo + 1]);
                        }
                        while (!pipelines[readNo].isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(progressStep);
                        }
                        try {
                            setProgress(progressStep);
                            pipelines[readNo].get();
                            left = pipelines[readNo].getLeft();
                            right = pipelines[readNo].getRight();
                            row = pipelines[readNo].getRow();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "FloatPixelReader");
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                        pipelines[readNo] = null;
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        for (int k = 0; k < frameCount; k++) {
                            System.arraycopy(energy[k], 0, imageData[k], 0, left);
                            if (frameWeights != null) {
                                System.arraycopy(outputRows[k], 0, integratedWeights[k], 0, left);
                            }
                        }
                        flipped = false;
                        for (int i = 0; i < chunkCount; i++) {
                            chunkIntegrators[i] = new FloatPixelCalculator(this, i, chunkRows, row, right);
                            TalbeVik.pixelPool.submit(chunkIntegrators[i]);
                        }
                        for (int i = 0; i < chunkCount; i++) {
                            while (!chunkIntegrators[i].isDone()) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                }
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(progressStep);
                            }
                            try {
                                stackF = (float[]) chunkIntegrators[i].get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                            chunkIntegrators[i] = null;
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            for (int n = 0; n < chunkRows; n++) {
                                int bufferOffset = channelNo + (i * chunkRows + n) * depth;
                                int targetOffset = channelNo + (rowNo + i * chunkRows + n) * depth;
                                if (targetOffset < pixelCount) {
                                    // Scaled, then cast through int to short. Values from 32,768
                                    // to 65,535 keep their bits, so the USHORT buffer reads them
                                    // as the scaled value.
                                    stack2[targetOffset] = (short) (int) (scale * stackF[n]);
                                    if (createRejectionMap) {
                                        rejectionBytes[bufferOffset] = clampToByte(stackF[chunkRows + n]);
                                        if (hasFrameWeights && createWeightMap) {
                                            weightBytes[bufferOffset] = scaleToByte(stackF[2 * chunkRows + n]);
                                            if (createNormalizationMap) {
                                                normalizationValues[bufferOffset] = stackF[3 * chunkRows + n];
                                            }
                                        } else if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = stackF[2 * chunkRows + n];
                                        }
                                    } else if (hasFrameWeights && createWeightMap) {
                                        weightBytes[bufferOffset] = scaleToByte(stackF[chunkRows + n]);
                                        if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = stackF[2 * chunkRows + n];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationValues[bufferOffset] = stackF[chunkRows + n];
                                    }
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int mapOffset = rowNo * depth;
                        if (createRejectionMap) {
                            rejectionMapFile.writeBytes(mapOffset, rejectionBytes, 0);
                        }
                        if (createWeightMap) {
                            weightMapFile.writeBytes(mapOffset, weightBytes, 0);
                        }
                        if (createNormalizationMap) {
                            normalizationMapFile.writeFloats(mapOffset, normalizationValues, 0);
                        }
                    }
                }
                chunkWeights = null;
                chunkValues = null;
                energy = null;
                outputRows = null;
                imageData = null;
                integratedWeights = null;
                ConsoleWindow.writeLine(logPrefix + " constructing integration result");
                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                // Wraps the short array as unsigned 16-bit data, so the result of 8-bit input is a
                // 16-bit image.
                DataBufferUShort ushortBuffer = new DataBufferUShort(stack2, pixelCount);
                WritableRaster theRaster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, imageWidth, height,
                        depth, imageWidth * depth, bandIndices), ushortBuffer, null);
                ComponentColorModel Cm = new ComponentColorModel(colorSpace, cacheEnabled, alphaPremultiplied, bitDepth,
                        theRaster.getDataBuffer().getDataType());
                frameResult[1] = new BufferedImage(Cm, theRaster, false, new Properties());
                frameResult[27] = lncResult;
            }
            // Closes the rejection state opened before the pass, then clears every scratch set
            // whichever of them was allocated.
            OutlierRejection.finish();
            frameData = null;
            channelData = null;
            frameScalesX = null;
            deltas = null;
            pixelSums = null;
            chromaU = null;
            chromaV = null;
            alphaPlane = null;
            grid = null;
            // Thread.interrupted() also clears the interrupt flag while testing it.
            if (Thread.interrupted()) {
                return null;
            }
            setProgress(98);
        } else if (dataType != DataBuffer.TYPE_USHORT && dataType != DataBuffer.TYPE_SHORT) {
            // 32-bit integer source. Frames are copied with writeInts, and the result is an int
            // image, or an unscaled float image when debayerFlag is set.
            if (dataType == DataBuffer.TYPE_INT) {
                chunkIntegrators = new FloatPixelCalculator[chunkCount];
                if (hasFrameWeights) {
                    frameData = new float[chunkCount][frameCount][2];
                    channelData = new float[chunkCount][][];
                    frameScalesX = new float[chunkCount][frameCount][2];
                    deltas = new float[chunkCount][frameCount][2];
                } else {
                    pixelSums = new float[chunkCount][frameCount];
                    chromaU = new float[chunkCount][];
                    chromaV = new float[chunkCount][frameCount];
                    alphaPlane = new float[chunkCount][frameCount];
                }
                // Same segment count rule as the byte branch, so the grid matches the calculator
                // layout read back below.
                if (!createRejectionMap) {
                    if (hasFrameWeights) {
                        if (!createWeightMap) {
                            if (!createNormalizationMap) {
                                grid = new float[chunkCount][chunkRows];
                            } else {
                                grid = new float[chunkCount][2 * chunkRows];
                            }
                        } else if (!createNormalizationMap) {
                            grid = new float[chunkCount][chunkRows * 2];
                        } else {
                            grid = new float[chunkCount][chunkRows * 3];
                        }
                    } else if (!createNormalizationMap) {
                        grid = new float[chunkCount][chunkRows];
                    } else {
                        grid = new float[chunkCount][2 * chunkRows];
                    }
                } else if (hasFrameWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            grid = new float[chunkCount][chunkRows * 2];
                        } else {
                            grid = new float[chunkCount][chunkRows * 3];
                        }
                    } else if (!createNormalizationMap) {
                        grid = new float[chunkCount][chunkRows * 3];
                    } else {
                        grid = new float[chunkCount][chunkRows * 4];
                    }
                } else if (!createNormalizationMap) {
                    grid = new float[chunkCount][chunkRows * 2];
                } else {
                    grid = new float[chunkCount][chunkRows * 3];
                }
                // Load-ahead works as in the byte branch; only the buffer type and the write call
                // differ.
                if (frameHeader == null) {
                    // Reused int buffer for one band of one frame, plus a short buffer for the
                    // matching weights.
                    int[] frameInts = null;
                    short[] weightData = null;
                    for (frameNumber = 1; frameNumber <= frameCount; frameNumber++) {
                        if (fourFrames != 0) {
                            if (frameNumber != 1) {
                                // In four-frame mode, the loader three frames ahead is queued
                                // before waiting for the current one.
                                if (frameNumber + 2 < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber + 2]);
                                }
                                try {
                                    while (!frameLoaders[frameNumber - 1].isDone()) {
                                        if (isCancelled()) {
                                            cancelFrameTasks();
                                            cancelAllTasks();
                                            return null;
                                        }
                                        Thread.sleep(100);
                                    }
                                    frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                                    if (frameLoaders[frameNumber - 1].hasFailed()) {
                                        double[] deltaTable = null;
                                        if (frameResult[42] != null) {
                                            deltaTable = (double[]) frameResult[42];
                                        }
                                        File failedFile = frameLoaders[frameNumber - 1].getFile();
                                        int length = AppState.frameRecords.length;
                                        for (int i = 0; i < length; i++) {
                                            File recordedFile = (File) AppState.frameRecords[i][0];
                                            if (failedFile.toString().equals(recordedFile.toString())) {
                                                AppState.frameRecords[i][10] = deltaTable;
                                                break;
                                            }
                                        }
                                    }
                                    frameLoaders[frameNumber - 1] = null;
                                    ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                                    System.gc();
                                } catch (InterruptedException e) {
                                    cancel(true);
                                } catch (ExecutionException e) {
                                    ErrorReporter.report(e, "GeneralImageLoader");
                                    cancel(true);
                                } catch (CancellationException e) {
                                    cancel(true);
                                }
                            } else {
                                if (frameNumber < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber]);
                                }
                                if (frameNumber + 1 < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber + 1]);
                                }
                                if (frameNumber + 2 < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber + 2]);
                                }
                            }
                        } else if (twoFrames != 0) {
                            // In two-frame mode the next loader is queued, then the current one is
                            // awaited.
                            if (frameNumber != 1) {
                                if (frameNumber < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber]);
                                }
                                try {
                                    while (!frameLoaders[frameNumber - 1].isDone()) {
                                        if (isCancelled()) {
                                            cancelFrameTasks();
                                            cancelAllTasks();
                                            return null;
                                        }
                                        Thread.sleep(100);
                                    }
                                    frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                                    if (frameLoaders[frameNumber - 1].hasFailed()) {
                                        double[] deltaTable = null;
                                        if (frameResult[42] != null) {
                                            deltaTable = (double[]) frameResult[42];
                                        }
                                        File failedFile = frameLoaders[frameNumber - 1].getFile();
                                        int length = AppState.frameRecords.length;
                                        for (int i = 0; i < length; i++) {
                                            File recordedFile = (File) AppState.frameRecords[i][0];
                                            if (failedFile.toString().equals(recordedFile.toString())) {
                                                AppState.frameRecords[i][10] = deltaTable;
                                                break;
                                            }
                                        }
                                    }
                                    frameLoaders[frameNumber - 1] = null;
                                    ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                                    System.gc();
                                } catch (InterruptedException e) {
                                    cancel(true);
                                } catch (ExecutionException e) {
                                    ErrorReporter.report(e, "GeneralImageLoader");
                                    cancel(true);
                                } catch (CancellationException e) {
                                    cancel(true);
                                }
                            } else {
                                if (frameNumber < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber]);
                                }
                            }
                        } else if (frameNumber != 1) {
                            // In one-at-a-time mode the current loader is submitted and waited
                            // for, with nothing queued ahead.
                            try {
                                if (frameNumber <= frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber - 1]);
                                }
                                while (!frameLoaders[frameNumber - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100);
                                }
                                frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                                if (frameLoaders[frameNumber - 1].hasFailed()) {
                                    double[] deltaTable = null;
                                    if (frameResult[42] != null) {
                                        deltaTable = (double[]) frameResult[42];
                                    }
                                    File failedFile = frameLoaders[frameNumber - 1].getFile();
                                    int length = AppState.frameRecords.length;
                                    for (int i = 0; i < length; i++) {
                                        File recordedFile = (File) AppState.frameRecords[i][0];
                                        if (failedFile.toString().equals(recordedFile.toString())) {
                                            AppState.frameRecords[i][10] = deltaTable;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameNumber - 1] = null;
                                ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                ErrorReporter.report(e, "GeneralImageLoader");
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                        }
                        // Centres are computed from each frame's own image while it is still in
                        // memory.
                        if (clipped) {
                            frameCenters[frameNumber - 1] = computeCentroid(frameResult);
                            ConsoleWindow.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition");
                            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition", null, 0, 0);
                        }
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        if (frameNumber == 1) {
                            frameInts = new int[pixelsPerFrame];
                        }
                        try {
                            for (int plane = 0; plane < depth; plane++) {
                                for (int row = 0; row < height; row++) {
                                    int targetRow = row * imageWidth;
                                    for (int column = 0; column < imageWidth; column++) {
                                        // getSample already returns an int, so 32-bit samples are
                                        // stored without narrowing.
                                        frameInts[column + targetRow] = ((BufferedImage) frameResult[1]).getRaster().getSample(column, row, plane);
                                    }
                                }
                                integrationMap.writeInts(plane * pixelsPerFrame, frameInts, frameNumber - 1);
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                            }
                            ConsoleWindow.writeLine(logPrefix + " wrote frame: " + frameNumber + " to file mapper");
                            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " wrote frame: " + frameNumber + " to file mapper", null, 0, 0);
                            if (frameWeights != null) {
                                byte[][][] weights = (byte[][][]) frameResult[10];
                                if ((weights != null) & !noWeightImage) {
                                    if (frameNumber == 1) {
                                        weightData = new short[pixelsPerFrame];
                                    }
                                    for (int plane = 0; plane < depth; plane++) {
                                        for (int row = 0; row < height; row++) {
                                            int targetRow = row * imageWidth;
                                            for (int column = 0; column < imageWidth; column++) {
                                                // Weight products are narrowed to short as in the
                                                // byte branch.
                                                weightData[column + targetRow] = (short) (weights[plane][row][column] * frameWeights[frameNumber - 1]);
                                            }
                                        }
                                        stackB.writeShorts(plane * pixelsPerFrame, weightData, frameNumber - 1);
                                        if (isCancelled()) {
                                            cancelFrameTasks();
                                            cancelAllTasks();
                                            return null;
                                        }
                                    }
                                    ConsoleWindow.writeLine(logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper");
                                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper", null, 0, 0);
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            String title = "Frames can't be integrated";
                            String message = "These frames don't have the same image dimensions," + System.lineSeparator()
                                    + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                    + System.lineSeparator() + "APP will cancel this integration task...";
                            JOptionPane.showMessageDialog(TalbeVik.parent, message, title, JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon3);
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        // Progress runs from 1 to 25 as the frames are stored.
                        setProgress((int) ((double) frameNumber / frameCount * 24.0 + 1.0));
                        if (frameNumber < frameCount) {
                            frameResult[1] = null;
                            frameResult = null;
                        }
                    }
                    frameLoaders = null;
                    System.gc();
                }
                setProgress(25);
                if (isCancelled()) {
                    cancelFrameTasks();
                    cancelAllTasks();
                    return null;
                }
                if (clipped) {
                    ConsoleHub.log.writeLineAndGetStart(logPrefix + " performing Local Normalization Correction on frames of integration" + integrationSuffix + " ...");
                    ConsoleHub.log.setActive(true);
                    ConsoleWindow.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);
                    int nSample = -1;
                    // Same fallback as in the byte branch. -1 turns LNC off and drops the centres.
                    nSample = findWithFallback(frameCount, lncDegree, frameCenters);
                    if (nSample == -1) {
                        clipped = false;
                        frameCenters = null;
                        ConsoleWindow.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
                        ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);
                    } else {
                        LocalNormalizationWorker normalizer = new LocalNormalizationWorker(this, frameResult, nSample, frameCenters);
                        AppState.lncExecutor.submit(normalizer);
                        while (!normalizer.isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                normalizer.cancel(true);
                                normalizer = null;
                                return null;
                            }
                        }
                        lncResult = null;
                        try {
                            lncResult = (Object[]) normalizer.get();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "LNCWorker");
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                        normalizer = null;
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    ConsoleHub.log.setActive(false);
                }
                System.gc();
                results = null;
                if (analyseForLnc) {
                    ConsoleHub.log.writeLineAndGetStart(logPrefix + " analysing frames of integration" + integrationSuffix + " for Local Normalization Correction");
                    ConsoleHub.log.setActive(true);
                    frameLevels = new double[frameCount][depth];
                    // The analysis worker gets the last frame's result array while its image is
                    // still in slot 1.
                    LncRejectionWorker lncRejecter = new LncRejectionWorker(this, frameResult);
                    AppState.lncExecutor.submit(lncRejecter);
                    while (!lncRejecter.isDone()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        if (isCancelled()) {
                            lncRejecter.cancel(true);
                            lncRejecter = null;
                            return null;
                        }
                    }
                    try {
                        results = (Object[]) lncRejecter.get();
                    } catch (InterruptedException e) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        ErrorReporter.report(e, "LNCRejectionWorker");
                        cancel(true);
                    } catch (CancellationException e) {
                        cancel(true);
                    }
                    lncRejecter = null;
                    if (isCancelled()) {
                        return null;
                    }
                    ConsoleHub.log.setActive(false);
                }
                // Released only after both LNC workers are finished with frameResult.
                frameResult[1] = null;  // free memory
                System.gc();
                int blockSize = readBufferElements;
                energy = new float[frameCount][blockSize];
                outputRows = null;
                if (frameWeights != null) {
                    outputRows = new short[frameCount][blockSize];
                }
                imageData = new float[frameCount][blockSize];
                if (frameWeights != null) {
                    integratedWeights = new short[frameCount][blockSize];
                }
                // One reader slot per band for each block, plus one block's worth to spare.
                int readers = (pixelsPerFrame / blockSize + 1) * depth;
                pipelines = new FloatPixelReader[readers];
                int readNo = -1;
                if (isCancelled()) {
                    cancelFrameTasks();
                    cancelAllTasks();
                    return null;
                }
                if (baseName.equals(TalbeVik.frameTypes[0])) {
                    ConsoleHub.log.writeLineAndGetStart(logPrefix + " integrating " + frameCount + " frames of integration" + integrationSuffix + " ... ");
                }
                ConsoleHub.log.setActive(false);
                ConsoleWindow.writeLineAndGetStart(logPrefix + " starting actual integration...");
                ConsoleHub.log.sendToWorker("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " starting actual integration...", null, 0, 0);
                // Started after the analysis, so results and frameLevels are final.
                OutlierRejection.start(results, frameLevels, offsets);
                int left = 0;
                int right = 0;
                int row = 0;
                if (!debayerFlag) {
                    // Interleaved int result for the whole image.
                    int[] stack0 = new int[pixelCount];
                    float[] stackF = null;
                    chunkValues = new float[blockSize];
                    chunkWeights = null;
                    if (frameWeights != null && !noWeightImage) {
                        chunkWeights = new short[blockSize];
                    }
                    // Blocks of blockSize positions per band, with every band read in turn.
                    for (int rowNo = 0; rowNo < pixelsPerFrame; rowNo += blockSize) {
                        int lastRow = rowNo + blockSize;
                        if (pixelsPerFrame - rowNo < blockSize) {
                            lastRow = pixelsPerFrame;
                        }
                        ConsoleWindow.replaceLastLine(logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow);
                        ConsoleHub.log.sendToWorker("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow, null, 0, 0);
                        for (int channelNo = 0; channelNo < depth; channelNo++) {
                            readNo++;
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            // The first read starts its successor as well, so reading overlaps the
                            // calculator work from the start.
                            if (readNo == 0) {
                                pipelines[readNo] = new FloatPixelReader(this, rowNo, channelNo, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo]);
                                if (channelNo + 1 < depth) {
                                    pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                                    AppState.readerExecutor.submit(pipelines[readNo + 1]);
                                } else if (rowNo + blockSize < pixelsPerFrame) {
                                    pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                                    AppState.readerExecutor.submit(pipelines[readNo + 1]);
                                }
                            } else if (channelNo + 1 < depth) {
                                // Only the successor is queued, so no more than two reads are
                                // pending.
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            } else if (rowNo + blockSize < pixelsPerFrame) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            }
                            while (!pipelines[readNo].isDone()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(progressStep);
                            }
                            try {
                                setProgress(progressStep);
                                pipelines[readNo].get();
                                left = pipelines[readNo].getLeft();
                                right = pipelines[readNo].getRight();
                                row = pipelines[readNo].getRow();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                ErrorReporter.report(e, "FloatPixelReader");
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                            pipelines[readNo] = null;
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            // The snapshot is taken before the calculators are submitted.
                            for (int k = 0; k < frameCount; k++) {
                                System.arraycopy(energy[k], 0, imageData[k], 0, left);
                                if (frameWeights != null) {
                                    System.arraycopy(outputRows[k], 0, integratedWeights[k], 0, left);
                                }
                            }
                            flipped = false;
                            // One calculator per chunk, each given the read's row and right
                            // values.
                            for (int i = 0; i < chunkCount; i++) {
                                chunkIntegrators[i] = new FloatPixelCalculator(this, i, chunkRows, row, right);
                                TalbeVik.pixelPool.submit(chunkIntegrators[i]);
                            }
                            for (int i = 0; i < chunkCount; i++) {
                                while (!chunkIntegrators[i].isDone()) {
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                    }
                                    if (isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    setProgress(progressStep);
                                }
                                try {
                                    stackF = (float[]) chunkIntegrators[i].get();
                                } catch (InterruptedException e) {
                                    cancel(true);
                                } catch (ExecutionException e) {
                                    cancel(true);
                                } catch (CancellationException e) {
                                    cancel(true);
                                }
                                chunkIntegrators[i] = null;
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                for (int n = 0; n < chunkRows; n++) {
                                    int bufferOffset = channelNo + (i * chunkRows + n) * depth;
                                    int targetOffset = channelNo + (rowNo + i * chunkRows + n) * depth;
                                    if (targetOffset < pixelCount) {
                                        // (int) truncates toward zero: 5.9 stores 5 and -1.7
                                        // stores -1.
                                        stack0[targetOffset] = (int) stackF[n];
                                        if (createRejectionMap) {
                                            // The map layout follows the byte branch: rejection
                                            // first, then weight with frame weights, then
                                            // normalization.
                                            rejectionBytes[bufferOffset] = clampToByte(stackF[chunkRows + n]);
                                            if (hasFrameWeights && createWeightMap) {
                                                weightBytes[bufferOffset] = scaleToByte(stackF[2 * chunkRows + n]);
                                                if (createNormalizationMap) {
                                                    normalizationValues[bufferOffset] = stackF[3 * chunkRows + n];
                                                }
                                            } else if (createNormalizationMap) {
                                                normalizationValues[bufferOffset] = stackF[2 * chunkRows + n];
                                            }
                                        } else if (hasFrameWeights && createWeightMap) {
                                            weightBytes[bufferOffset] = scaleToByte(stackF[chunkRows + n]);
                                            if (createNormalizationMap) {
                                                normalizationValues[bufferOffset] = stackF[2 * chunkRows + n];
                                            }
                                        } else if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = stackF[chunkRows + n];
                                        }
                                    }
                                }
                            }
                        }
                        if (createRejectionMap | createWeightMap | createNormalizationMap) {
                            int mapOffset = rowNo * depth;
                            if (createRejectionMap) {
                                rejectionMapFile.writeBytes(mapOffset, rejectionBytes, 0);
                            }
                            if (createWeightMap) {
                                weightMapFile.writeBytes(mapOffset, weightBytes, 0);
                            }
                            if (createNormalizationMap) {
                                normalizationMapFile.writeFloats(mapOffset, normalizationValues, 0);
                            }
                        }
                    }
                    chunkWeights = null;
                    chunkValues = null;
                    energy = null;
                    outputRows = null;
                    imageData = null;
                    integratedWeights = null;
                    ConsoleWindow.writeLine(logPrefix + " constructing integration result");
                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                    // The int array backs an interleaved TYPE_INT raster of the original geometry.
                    DataBufferInt intBuffer = new DataBufferInt(stack0, pixelCount);
                    WritableRaster theRaster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, imageWidth,
                            height, depth, imageWidth * depth, bandIndices), intBuffer, null);
                    ComponentColorModel Cm = new ComponentColorModel(colorSpace, cacheEnabled, alphaPremultiplied, bitDepth,
                            theRaster.getDataBuffer().getDataType());
                    frameResult[1] = new BufferedImage(Cm, theRaster, false, new Properties());
                    frameResult[27] = lncResult;
                } else {
                    // With debayerFlag, int input gives a float result that stores the calculator
                    // values without scaling.
                    float[] stackF = new float[pixelCount];
                    float[] chunkResult = null;
                    chunkValues = new float[blockSize];
                    chunkWeights = null;
                    if (frameWeights != null && !noWeightImage) {
                        chunkWeights = new short[blockSize];
                    }
                    for (int rowNo = 0; rowNo < pixelsPerFrame; rowNo += blockSize) {
                        int lastRow = rowNo + blockSize;
                        if (pixelsPerFrame - rowNo < blockSize) {
                            lastRow = pixelsPerFrame;
                        }
                        ConsoleWindow.replaceLastLine(logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow);
                        ConsoleHub.log.sendToWorker("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow, null, 0, 0);
                        for (int channelNo = 0; channelNo < depth; channelNo++) {
                            readNo++;
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            if (readNo == 0) {
                                pipelines[readNo] = new FloatPixelReader(this, rowNo, channelNo, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo]);
                                if (channelNo + 1 < depth) {
                                    pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                                    AppState.readerExecutor.submit(pipelines[readNo + 1]);
                                } else if (rowNo + blockSize < pixelsPerFrame) {
                                    pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                                    AppState.readerExecutor.submit(pipelines[readNo + 1]);
                                }
                            } else if (channelNo + 1 < depth) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            } else if (rowNo + blockSize < pixelsPerFrame) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            }
                            while (!pipelines[readNo].isDone()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(progressStep);
                            }
                            try {
                                setProgress(progressStep);
                                pipelines[readNo].get();
                                left = pipelines[readNo].getLeft();
                                right = pipelines[readNo].getRight();
                                row = pipelines[readNo].getRow();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                ErrorReporter.report(e, "FloatPixelReader");
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                            pipelines[readNo] = null;
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            for (int k = 0; k < frameCount; k++) {
                                System.arraycopy(energy[k], 0, imageData[k], 0, left);
                                if (frameWeights != null) {
                                    System.arraycopy(outputRows[k], 0, integratedWeights[k], 0, left);
                                }
                            }
                            flipped = false;
                            for (int i = 0; i < chunkCount; i++) {
                                chunkIntegrators[i] = new FloatPixelCalculator(this, i, chunkRows, row, right);
                                TalbeVik.pixelPool.submit(chunkIntegrators[i]);
                            }
                            for (int i = 0; i < chunkCount; i++) {
                                while (!chunkIntegrators[i].isDone()) {
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                    }
                                    if (isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    setProgress(progressStep);
                                }
                                try {
                                    // The chunk result is kept separate from stackF, which here
                                    // holds the whole image.
                                    chunkResult = (float[]) chunkIntegrators[i].get();
                                } catch (InterruptedException e) {
                                    cancel(true);
                                } catch (ExecutionException e) {
                                    cancel(true);
                                } catch (CancellationException e) {
                                    cancel(true);
                                }
                                chunkIntegrators[i] = null;
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                for (int n = 0; n < chunkRows; n++) {
                                    int bufferOffset = channelNo + (i * chunkRows + n) * depth;
                                    int targetOffset = channelNo + (rowNo + i * chunkRows + n) * depth;
                                    if (targetOffset < pixelCount) {
                                        // Stored as the float the calculator produced, with no
                                        // truncation.
                                        stackF[targetOffset] = chunkResult[n];
                                        if (createRejectionMap) {
                                            rejectionBytes[bufferOffset] = clampToByte(chunkResult[chunkRows + n]);
                                            if (hasFrameWeights && createWeightMap) {
                                                weightBytes[bufferOffset] = scaleToByte(chunkResult[2 * chunkRows + n]);
                                                if (createNormalizationMap) {
                                                    normalizationValues[bufferOffset] = chunkResult[3 * chunkRows + n];
                                                }
                                            } else if (createNormalizationMap) {
                                                normalizationValues[bufferOffset] = chunkResult[2 * chunkRows + n];
                                            }
                                        } else if (hasFrameWeights && createWeightMap) {
                                            weightBytes[bufferOffset] = scaleToByte(chunkResult[chunkRows + n]);
                                            if (createNormalizationMap) {
                                                normalizationValues[bufferOffset] = chunkResult[2 * chunkRows + n];
                                            }
                                        } else if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = chunkResult[chunkRows + n];
                                        }
                                    }
                                }
                            }
                        }
                        if (createRejectionMap | createWeightMap | createNormalizationMap) {
                            int mapOffset = rowNo * depth;
                            if (createRejectionMap) {
                                rejectionMapFile.writeBytes(mapOffset, rejectionBytes, 0);
                            }
                            if (createWeightMap) {
                                weightMapFile.writeBytes(mapOffset, weightBytes, 0);
                            }
                            if (createNormalizationMap) {
                                normalizationMapFile.writeFloats(mapOffset, normalizationValues, 0);
                            }
                        }
                    }
                    chunkWeights = null;
                    chunkValues = null;
                    energy = null;
                    outputRows = null;
                    imageData = null;
                    integratedWeights = null;
                    ConsoleWindow.writeLine(logPrefix + " constructing integration result");
                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                    // The float result is built over the same interleaved layout as the int
                    // output.
                    DataBufferFloat floatBuffer = new DataBufferFloat(stackF, pixelCount);
                    WritableRaster theRaster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth,
                            height, depth, imageWidth * depth, bandIndices), floatBuffer, null);
                    ComponentColorModel Cm = new ComponentColorModel(colorSpace, cacheEnabled, alphaPremultiplied, bitDepth,
                            theRaster.getDataBuffer().getDataType());
                    frameResult[1] = new BufferedImage(Cm, theRaster, false, new Properties());
                    frameResult[27] = lncResult;
                }
                OutlierRejection.finish();
                frameData = null;
                channelData = null;
                frameScalesX = null;
                deltas = null;
                pixelSums = null;
                chromaU = null;
                chromaV = null;
                alphaPlane = null;
                grid = null;
                if (Thread.interrupted()) {
                    return null;
                }
                setProgress(98);
            } else if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {
                chunkIntegrators = new FloatPixelCalculator[chunkCount];
                if (hasFrameWeights) {
                    frameData = new float[chunkCount][frameCount][2];
                    channelData = new float[chunkCount][][];
                    frameScalesX = new float[chunkCount][frameCount][2];
                    deltas = new float[chunkCount][frameCount][2];
                } else {
                    pixelSums = new float[chunkCount][frameCount];
                    chromaU = new float[chunkCount][];
                    chromaV = new float[chunkCount][frameCount];
                    alphaPlane = new float[chunkCount][frameCount];
                }
                if (!createRejectionMap) {
                    if (hasFrameWeights) {
                        if (!createWeightMap) {
                            if (!createNormalizationMap) {
                                grid = new float[chunkCount][chunkRows];
                            } else {
                                grid = new float[chunkCount][2 * chunkRows];
                            }
                        } else if (!createNormalizationMap) {
                            grid = new float[chunkCount][chunkRows * 2];
                        } else {
                            grid = new float[chunkCount][chunkRows * 3];
                        }
                    } else if (!createNormalizationMap) {
                        grid = new float[chunkCount][chunkRows];
                    } else {
                        grid = new float[chunkCount][2 * chunkRows];
                    }
                } else if (hasFrameWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            grid = new float[chunkCount][chunkRows * 2];
                        } else {
                            grid = new float[chunkCount][chunkRows * 3];
                        }
                    } else if (!createNormalizationMap) {
                        grid = new float[chunkCount][chunkRows * 3];
                    } else {
                        grid = new float[chunkCount][chunkRows * 4];
                    }
                } else if (!createNormalizationMap) {
                    grid = new float[chunkCount][chunkRows * 2];
                } else {
                    grid = new float[chunkCount][chunkRows * 3];
                }
                // Frames load as in the other branches, here into a float buffer.
                if (frameHeader == null) {
                    float[] frameFloats = null;
                    short[] weightData = null;
                    for (frameNumber = 1; frameNumber <= frameCount; frameNumber++) {
                        if (fourFrames != 0) {
                            // Four-frame mode queues the loader three ahead, then waits on the
                            // current one.
                            if (frameNumber != 1) {
                                if (frameNumber + 2 < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber + 2]);
                                }
                                try {
                                    while (!frameLoaders[frameNumber - 1].isDone()) {
                                        if (isCancelled()) {
                                            cancelFrameTasks();
                                            cancelAllTasks();
                                            return null;
                                        }
                                        Thread.sleep(100);
                                    }
                                    frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                                    if (frameLoaders[frameNumber - 1].hasFailed()) {
                                        double[] deltaTable = null;
                                        if (frameResult[42] != null) {
                                            deltaTable = (double[]) frameResult[42];
                                        }
                                        File failedFile = frameLoaders[frameNumber - 1].getFile();
                                        int length = AppState.frameRecords.length;
                                        for (int i = 0; i < length; i++) {
                                            File recordedFile = (File) AppState.frameRecords[i][0];
                                            if (failedFile.toString().equals(recordedFile.toString())) {
                                                AppState.frameRecords[i][10] = deltaTable;
                                                break;
                                            }
                                        }
                                    }
                                    frameLoaders[frameNumber - 1] = null;
                                    ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                                    System.gc();
                                } catch (InterruptedException e) {
                                    cancel(true);
                                } catch (ExecutionException e) {
                                    ErrorReporter.report(e, "GeneralImageLoader");
                                    cancel(true);
                                } catch (CancellationException e) {
                                    cancel(true);
                                }
                            } else {
                                if (frameNumber < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber]);
                                }
                                if (frameNumber + 1 < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber + 1]);
                                }
                                if (frameNumber + 2 < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber + 2]);
                                }
                            }
                        } else if (twoFrames != 0) {
                            // Two-frame mode keeps a single load queued ahead.
                            if (frameNumber != 1) {
                                if (frameNumber < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber]);
                                }
                                try {
                                    while (!frameLoaders[frameNumber - 1].isDone()) {
                                        if (isCancelled()) {
                                            cancelFrameTasks();
                                            cancelAllTasks();
                                            return null;
                                        }
                                        Thread.sleep(100);
                                    }
                                    frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                                    if (frameLoaders[frameNumber - 1].hasFailed()) {
                                        double[] deltaTable = null;
                                        if (frameResult[42] != null) {
                                            deltaTable = (double[]) frameResult[42];
                                        }
                                        File failedFile = frameLoaders[frameNumber - 1].getFile();
                                        int length = AppState.frameRecords.length;
                                        for (int i = 0; i < length; i++) {
                                            File recordedFile = (File) AppState.frameRecords[i][0];
                                            if (failedFile.toString().equals(recordedFile.toString())) {
                                                AppState.frameRecords[i][10] = deltaTable;
                                                break;
                                            }
                                        }
                                    }
                                    frameLoaders[frameNumber - 1] = null;
                                    ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                                    System.gc();
                                } catch (InterruptedException e) {
                                    cancel(true);
                                } catch (ExecutionException e) {
                                    ErrorReporter.report(e, "GeneralImageLoader");
                                    cancel(true);
                                } catch (CancellationException e) {
                                    cancel(true);
                                }
                            } else {
                                if (frameNumber < frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber]);
                                }
                            }
                        } else if (frameNumber != 1) {
                            // One-at-a-time mode loads and waits for the current frame only.
                            try {
                                if (frameNumber <= frameCount) {
                                    loaderPool.submit(frameLoaders[frameNumber - 1]);
                                }
                                while (!frameLoaders[frameNumber - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100);
                                }
                                frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                                if (frameLoaders[frameNumber - 1].hasFailed()) {
                                    double[] deltaTable = null;
                                    if (frameResult[42] != null) {
                                        deltaTable = (double[]) frameResult[42];
                                    }
                                    File failedFile = frameLoaders[frameNumber - 1].getFile();
                                    int length = AppState.frameRecords.length;
                                    for (int i = 0; i < length; i++) {
                                        File recordedFile = (File) AppState.frameRecords[i][0];
                                        if (failedFile.toString().equals(recordedFile.toString())) {
                                            AppState.frameRecords[i][10] = deltaTable;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameNumber - 1] = null;
                                ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                ErrorReporter.report(e, "GeneralImageLoader");
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                        }
                        // Per-frame centres for LNC, taken before the image is copied.
                        if (clipped) {
                            frameCenters[frameNumber - 1] = computeCentroid(frameResult);
                            ConsoleWindow.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition");
                            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition", null, 0, 0);
                        }
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        if (frameNumber == 1) {
                            frameFloats = new float[pixelsPerFrame];
                        }
                        try {
                            for (int plane = 0; plane < depth; plane++) {
                                for (int row = 0; row < height; row++) {
                                    int targetRow = row * imageWidth;
                                    for (int column = 0; column < imageWidth; column++) {
                                        // getSampleFloat narrows double samples to float, so
                                        // values stored from a double source lose precision beyond
                                        // float.
                                        frameFloats[column + targetRow] = ((BufferedImage) frameResult[1]).getRaster().getSampleFloat(column, row, plane);
                                    }
                                }
                                integrationMap.writeFloats(plane * pixelsPerFrame, frameFloats, frameNumber - 1);
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                            }
                            ConsoleWindow.writeLine(logPrefix + " wrote frame: " + frameNumber + " to file mapper");
                            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " wrote frame: " + frameNumber + " to file mapper", null, 0, 0);
                            if (frameWeights != null) {
                                byte[][][] weights = (byte[][][]) frameResult[10];
                                if ((weights != null) & !noWeightImage) {
                                    if (frameNumber == 1) {
                                        weightData = new short[pixelsPerFrame];
                                    }
                                    for (int plane = 0; plane < depth; plane++) {
                                        for (int row = 0; row < height; row++) {
                                            int targetRow = row * imageWidth;
                                            for (int column = 0; column < imageWidth; column++) {
                                                // Weights are multiplied and narrowed to short as in
                                                // the other branches.
                                                weightData[column + targetRow] = (short) (weights[plane][row][column] * frameWeights[frameNumber - 1]);
                                            }
                                        }
                                        stackB.writeShorts(plane * pixelsPerFrame, weightData, frameNumber - 1);
                                        if (isCancelled()) {
                                            cancelFrameTasks();
                                            cancelAllTasks();
                                            return null;
                                        }
                                    }
                                    ConsoleWindow.writeLine(logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper");
                                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper", null, 0, 0);
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            String title = "Frames can't be integrated";
                            String message = "These frames don't have the same image dimensions," + System.lineSeparator()
                                    + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                    + System.lineSeparator() + "APP will cancel this integration task...";
                            JOptionPane.showMessageDialog(TalbeVik.parent, message, title, JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon3);
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        // The loading progress runs from 1 to 25 in this branch as well.
                        setProgress((int) ((double) frameNumber / frameCount * 24.0 + 1.0));
                        if (frameNumber < frameCount) {
                            frameResult[1] = null;
                            frameResult = null;
                        }
                    }
                    frameLoaders = null;
                    System.gc();
                }
                setProgress(25);
                if (isCancelled()) {
                    cancelFrameTasks();
                    cancelAllTasks();
                    return null;
                }
                if (clipped) {
                    ConsoleHub.log.writeLineAndGetStart(logPrefix + " performing Local Normalization Correction on frames of integration" + integrationSuffix + " ...");
                    ConsoleHub.log.setActive(true);
                    ConsoleWindow.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);
                    int nSample = -1;
                    // If no NameTable name gives a sample size, LNC is switched off.
                    nSample = findWithFallback(frameCount, lncDegree, frameCenters);
                    if (nSample == -1) {
                        clipped = false;
                        frameCenters = null;
                        ConsoleWindow.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
                        ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);
                    } else {
                        LocalNormalizationWorker normalizer = new LocalNormalizationWorker(this, frameResult, nSample, frameCenters);
                        AppState.lncExecutor.submit(normalizer);
                        while (!normalizer.isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                normalizer.cancel(true);
                                normalizer = null;
                                return null;
                            }
                        }
                        lncResult = null;
                        try {
                            lncResult = (Object[]) normalizer.get();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "LNCWorker");
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                        normalizer = null;
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    ConsoleHub.log.setActive(false);
                }
                System.gc();
                results = null;
                if (analyseForLnc) {
                    ConsoleHub.log.writeLineAndGetStart(logPrefix + " analysing frames of integration" + integrationSuffix + " for Local Normalization Correction");
                    ConsoleHub.log.setActive(true);
                    // frameLevels must exist before the analysis worker runs.
                    frameLevels = new double[frameCount][depth];
                    LncRejectionWorker lncRejecter = new LncRejectionWorker(this, frameResult);
                    AppState.lncExecutor.submit(lncRejecter);
                    while (!lncRejecter.isDone()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        if (isCancelled()) {
                            lncRejecter.cancel(true);
                            lncRejecter = null;
                            return null;
                        }
                    }
                    try {
                        results = (Object[]) lncRejecter.get();
                    } catch (InterruptedException e) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        ErrorReporter.report(e, "LNCRejectionWorker");
                        cancel(true);
                    } catch (CancellationException e) {
                        cancel(true);
                    }
                    lncRejecter = null;
                    if (isCancelled()) {
                        return null;
                    }
                    ConsoleHub.log.setActive(false);
                }
                // Frees the last frame's image once the LNC workers are finished.
                frameResult[1] = null;  // free memory
                System.gc();
                int blockSize = readBufferElements;
                energy = new float[frameCount][blockSize];
                outputRows = null;
                if (frameWeights != null) {
                    outputRows = new short[frameCount][blockSize];
                }
                imageData = new float[frameCount][blockSize];
                if (frameWeights != null) {
                    integratedWeights = new short[frameCount][blockSize];
                }
                // The same reader count rule, one slot per band per block plus one block.
                int readers = (pixelsPerFrame / blockSize + 1) * depth;
                pipelines = new FloatPixelReader[readers];
                int readNo = -1;
                if (isCancelled()) {
                    cancelFrameTasks();
                    cancelAllTasks();
                    return null;
                }
                if (baseName.equals(TalbeVik.frameTypes[0])) {
                    ConsoleHub.log.writeLineAndGetStart(logPrefix + " integrating " + frameCount + " frames of integration" + integrationSuffix + " ... ");
                }
                ConsoleHub.log.setActive(false);
                ConsoleWindow.writeLineAndGetStart(logPrefix + " starting actual integration...");
                ConsoleHub.log.sendToWorker("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " starting actual integration...", null, 0, 0);
                // Here the result arrays are allocated before OutlierRejection.start; the other
                // branches start the rejection first.
                float[] stackF = new float[pixelCount];
                float[] chunkResult = null;
                chunkValues = new float[blockSize];
                chunkWeights = null;
                if (frameWeights != null && !noWeightImage) {
                    chunkWeights = new short[blockSize];
                }
                OutlierRejection.start(results, frameLevels, offsets);
                int left = 0;
                int right = 0;
                int row = 0;
                for (int rowNo = 0; rowNo < pixelsPerFrame; rowNo += blockSize) {
                    int lastRow = rowNo + blockSize;
                    if (pixelsPerFrame - rowNo < blockSize) {
                        lastRow = pixelsPerFrame;
                    }
                    ConsoleWindow.replaceLastLine(logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow);
                    ConsoleHub.log.sendToWorker("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow, null, 0, 0);
                    for (int channelNo = 0; channelNo < depth; channelNo++) {
                        readNo++;
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // The read-ahead scheme is the same as in the byte branch.
                        if (readNo == 0) {
                            pipelines[readNo] = new FloatPixelReader(this, rowNo, channelNo, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo]);
                            if (channelNo + 1 < depth) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            } else if (rowNo + blockSize < pixelsPerFrame) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            }
                        } else if (channelNo + 1 < depth) {
                            pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo + 1]);
                        } else if (rowNo + blockSize < pixelsPerFrame) {
                            pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo + 1]);
                        }
                        while (!pipelines[readNo].isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(progressStep);
                        }
                        try {
                            setProgress(progressStep);
                            pipelines[readNo].get();
                            left = pipelines[readNo].getLeft();
                            right = pipelines[readNo].getRight();
                            row = pipelines[readNo].getRow();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "FloatPixelReader");
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                        pipelines[readNo] = null;
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // Snapshots the read block for the calculators.
                        for (int k = 0; k < frameCount; k++) {
                            System.arraycopy(energy[k], 0, imageData[k], 0, left);
                            if (frameWeights != null) {
                                System.arraycopy(outputRows[k], 0, integratedWeights[k], 0, left);
                            }
                        }
                        flipped = false;
                        // The calculators are submitted only after the snapshot is taken.
                        for (int i = 0; i < chunkCount; i++) {
                            chunkIntegrators[i] = new FloatPixelCalculator(this, i, chunkRows, row, right);
                            TalbeVik.pixelPool.submit(chunkIntegrators[i]);
                        }
                        for (int i = 0; i < chunkCount; i++) {
                            while (!chunkIntegrators[i].isDone()) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                }
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(progressStep);
                            }
                            try {
                                chunkResult = (float[]) chunkIntegrators[i].get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                            chunkIntegrators[i] = null;
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            for (int n = 0; n < chunkRows; n++) {
                                int bufferOffset = channelNo + (i * chunkRows + n) * depth;
                                int targetOffset = channelNo + (rowNo + i * chunkRows + n) * depth;
                                if (targetOffset < pixelCount) {
                                    // Float values are copied as they are; the maps follow the
                                    // usual layout.
                                    stackF[targetOffset] = chunkResult[n];
                                    if (createRejectionMap) {
                                        rejectionBytes[bufferOffset] = clampToByte(chunkResult[chunkRows + n]);
                                        if (hasFrameWeights && createWeightMap) {
                                            weightBytes[bufferOffset] = scaleToByte(chunkResult[2 * chunkRows + n]);
                                            if (createNormalizationMap) {
                                                normalizationValues[bufferOffset] = chunkResult[3 * chunkRows + n];
                                            }
                                        } else if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = chunkResult[2 * chunkRows + n];
                                        }
                                    } else if (hasFrameWeights && createWeightMap) {
                                        weightBytes[bufferOffset] = scaleToByte(chunkResult[chunkRows + n]);
                                        if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = chunkResult[2 * chunkRows + n];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationValues[bufferOffset] = chunkResult[chunkRows + n];
                                    }
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int mapOffset = rowNo * depth;
                        if (createRejectionMap) {
                            rejectionMapFile.writeBytes(mapOffset, rejectionBytes, 0);
                        }
                        if (createWeightMap) {
                            weightMapFile.writeBytes(mapOffset, weightBytes, 0);
                        }
                        if (createNormalizationMap) {
                            normalizationMapFile.writeFloats(mapOffset, normalizationValues, 0);
                        }
                    }
                }
                // finish is called before the block buffers are cleared, and the scratch sets are
                // cleared after the image is built.
                OutlierRejection.finish();
                chunkWeights = null;
                chunkValues = null;
                energy = null;
                outputRows = null;
                imageData = null;
                integratedWeights = null;
                ConsoleWindow.writeLine(logPrefix + " constructing integration result");
                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                DataBufferFloat floatBuffer = new DataBufferFloat(stackF, pixelCount);
                WritableRaster theRaster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, height,
                        depth, imageWidth * depth, bandIndices), floatBuffer, null);
                ComponentColorModel Cm = new ComponentColorModel(colorSpace, cacheEnabled, alphaPremultiplied, bitDepth,
                        theRaster.getDataBuffer().getDataType());
                // The float raster keeps the source geometry and band interleave.
                frameResult[1] = new BufferedImage(Cm, theRaster, false, new Properties());
                frameResult[27] = lncResult;
                frameData = null;
                channelData = null;
                frameScalesX = null;
                deltas = null;
                pixelSums = null;
                chromaU = null;
                chromaV = null;
                alphaPlane = null;
                grid = null;
                if (Thread.interrupted()) {
                    return null;
                }
                setProgress(98);
            }
        } else {  // 16-bit data types
            // 16-bit source, signed or unsigned. Frames are written with writeShorts, and the
            // result is a USHORT image, or a float image divided by scale when debayerFlag is set.
            chunkIntegrators = new FloatPixelCalculator[chunkCount];
            if (hasFrameWeights) {
                frameData = new float[chunkCount][frameCount][2];
                channelData = new float[chunkCount][][];
                frameScalesX = new float[chunkCount][frameCount][2];
                deltas = new float[chunkCount][frameCount][2];
            } else {
                pixelSums = new float[chunkCount][frameCount];
                chromaU = new float[chunkCount][];
                chromaV = new float[chunkCount][frameCount];
                alphaPlane = new float[chunkCount][frameCount];
            }
            if (!createRejectionMap) {
                if (hasFrameWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            grid = new float[chunkCount][chunkRows];
                        } else {
                            grid = new float[chunkCount][2 * chunkRows];
                        }
                    } else if (!createNormalizationMap) {
                        grid = new float[chunkCount][chunkRows * 2];
                    } else {
                        grid = new float[chunkCount][chunkRows * 3];
                    }
                } else if (!createNormalizationMap) {
                    grid = new float[chunkCount][chunkRows];
                } else {
                    grid = new float[chunkCount][2 * chunkRows];
                }
            } else if (hasFrameWeights) {
                if (!createWeightMap) {
                    if (!createNormalizationMap) {
                        grid = new float[chunkCount][chunkRows * 2];
                    } else {
                        grid = new float[chunkCount][chunkRows * 3];
                    }
                } else if (!createNormalizationMap) {
                    grid = new float[chunkCount][chunkRows * 3];
                } else {
                    grid = new float[chunkCount][chunkRows * 4];
                }
            } else if (!createNormalizationMap) {
                grid = new float[chunkCount][chunkRows * 2];
            } else {
                grid = new float[chunkCount][chunkRows * 3];
            }
            if (frameHeader == null) {
                // A single short buffer serves both the band data and the weights of each frame.
                short[] frameShorts = null;
                for (frameNumber = 1; frameNumber <= frameCount; frameNumber++) {
                    if (fourFrames != 0) {
                        if (frameNumber != 1) {
                            // Queues the loader three frames ahead in four-frame mode.
                            if (frameNumber + 2 < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber + 2]);
                            }
                            try {
                                while (!frameLoaders[frameNumber - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100);
                                }
                                frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                                if (frameLoaders[frameNumber - 1].hasFailed()) {
                                    double[] deltaTable = null;
                                    if (frameResult[42] != null) {
                                        deltaTable = (double[]) frameResult[42];
                                    }
                                    File failedFile = frameLoaders[frameNumber - 1].getFile();
                                    int length = AppState.frameRecords.length;
                                    for (int i = 0; i < length; i++) {
                                        File recordedFile = (File) AppState.frameRecords[i][0];
                                        if (failedFile.toString().equals(recordedFile.toString())) {
                                            AppState.frameRecords[i][10] = deltaTable;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameNumber - 1] = null;
                                ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                ErrorReporter.report(e, "GeneralImageLoader");
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                        } else {
                            if (frameNumber < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber]);
                            }
                            if (frameNumber + 1 < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber + 1]);
                            }
                            if (frameNumber + 2 < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber + 2]);
                            }
                        }
                    } else if (twoFrames != 0) {
                        if (frameNumber != 1) {
                            // Two-frame mode queues the next loader before waiting.
                            if (frameNumber < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber]);
                            }
                            try {
                                while (!frameLoaders[frameNumber - 1].isDone()) {
                                    if (isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100);
                                }
                                frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                                if (frameLoaders[frameNumber - 1].hasFailed()) {
                                    double[] deltaTable = null;
                                    if (frameResult[42] != null) {
                                        deltaTable = (double[]) frameResult[42];
                                    }
                                    File failedFile = frameLoaders[frameNumber - 1].getFile();
                                    int length = AppState.frameRecords.length;
                                    for (int i = 0; i < length; i++) {
                                        File recordedFile = (File) AppState.frameRecords[i][0];
                                        if (failedFile.toString().equals(recordedFile.toString())) {
                                            AppState.frameRecords[i][10] = deltaTable;
                                            break;
                                        }
                                    }
                                }
                                frameLoaders[frameNumber - 1] = null;
                                ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                ErrorReporter.report(e, "GeneralImageLoader");
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                        } else {
                            if (frameNumber < frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber]);
                            }
                        }
                    } else if (frameNumber != 1) {
                        // One-at-a-time mode submits and waits for the current loader.
                        try {
                            if (frameNumber <= frameCount) {
                                loaderPool.submit(frameLoaders[frameNumber - 1]);
                            }
                            while (!frameLoaders[frameNumber - 1].isDone()) {
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                Thread.sleep(100);
                            }
                            frameResult = (Object[]) frameLoaders[frameNumber - 1].get();
                            if (frameLoaders[frameNumber - 1].hasFailed()) {
                                double[] deltaTable = null;
                                if (frameResult[42] != null) {
                                    deltaTable = (double[]) frameResult[42];
                                }
                                File failedFile = frameLoaders[frameNumber - 1].getFile();
                                int length = AppState.frameRecords.length;
                                for (int i = 0; i < length; i++) {
                                    File recordedFile = (File) AppState.frameRecords[i][0];
                                    if (failedFile.toString().equals(recordedFile.toString())) {
                                        AppState.frameRecords[i][10] = deltaTable;
                                        break;
                                    }
                                }
                            }
                            frameLoaders[frameNumber - 1] = null;
                            ConsoleWindow.writeLine(logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames");
                            ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " loaded frame " + frameNumber + " of " + frameCount + " frames", null, 0, 0);
                            System.gc();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "GeneralImageLoader");
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                    }
                    // The centre row is computed before the frame's data are copied.
                    if (clipped) {
                        frameCenters[frameNumber - 1] = computeCentroid(frameResult);
                        ConsoleWindow.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition");
                        ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: got center coordinates and area of frame " + frameNumber + "  in integration composition", null, 0, 0);
                    }
                    if (isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    if (frameNumber == 1) {
                        frameShorts = new short[pixelsPerFrame];
                    }
                    try {
                        for (int plane = 0; plane < depth; plane++) {
                            for (int row = 0; row < height; row++) {
                                int targetRow = row * imageWidth;
                                for (int column = 0; column < imageWidth; column++) {
                                    // The (short) cast keeps the low 16 bits: an unsigned 40,000
                                    // is stored as -25,536, with the same bits.
                                    frameShorts[column + targetRow] = (short) ((BufferedImage) frameResult[1]).getRaster().getSample(column, row, plane);
                                }
                            }
                            integrationMap.writeShorts(plane * pixelsPerFrame, frameShorts, frameNumber - 1);
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                        }
                        ConsoleWindow.writeLine(logPrefix + " wrote frame: " + frameNumber + " to file mapper");
                        ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " wrote frame: " + frameNumber + " to file mapper", null, 0, 0);
                        if (frameWeights != null) {
                            byte[][][] weights = (byte[][][]) frameResult[10];
                            if ((weights != null) & !noWeightImage) {
                                // the frame buffer is reused for the weights
                                for (int plane = 0; plane < depth; plane++) {
                                    for (int row = 0; row < height; row++) {
                                        int targetRow = row * imageWidth;
                                        for (int column = 0; column < imageWidth; column++) {
                                            // The band values in frameShorts were already written
                                            // to integrationMap, so reusing the buffer here loses
                                            // nothing. Products above 32,767 keep only their low
                                            // 16 bits.
                                            frameShorts[column + targetRow] = (short) (weights[plane][row][column] * frameWeights[frameNumber - 1]);
                                        }
                                    }
                                    stackB.writeShorts(plane * pixelsPerFrame, frameShorts, frameNumber - 1);
                                    if (isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                }
                                ConsoleWindow.writeLine(logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper");
                                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " wrote weights of frame: " + frameNumber + " to file mapper", null, 0, 0);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        String title = "Frames can't be integrated";
                        String message = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        JOptionPane.showMessageDialog(TalbeVik.parent, message, title, JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon3);
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    // Progress for stored frames, from 1 to 25.
                    setProgress((int) ((double) frameNumber / frameCount * 24.0 + 1.0));
                    if (frameNumber < frameCount) {
                        frameResult[1] = null;
                        frameResult = null;
                    }
                }
                frameLoaders = null;
                System.gc();
            }
            setProgress(25);
            if (isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            if (clipped) {
                ConsoleHub.log.writeLineAndGetStart(logPrefix + " performing Local Normalization Correction on frames of integration" + integrationSuffix + " ...");
                ConsoleHub.log.setActive(true);
                ConsoleWindow.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);
                int nSample = -1;
                // Searches NameTable for a degree that gives a sample size, and turns LNC off if
                // none does.
                nSample = findWithFallback(frameCount, lncDegree, frameCenters);
                if (nSample == -1) {
                    clipped = false;
                    frameCenters = null;
                    ConsoleWindow.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
                    ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);
                } else {
                    LocalNormalizationWorker normalizer = new LocalNormalizationWorker(this, frameResult, nSample, frameCenters);
                    AppState.lncExecutor.submit(normalizer);
                    while (!normalizer.isDone()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        if (isCancelled()) {
                            normalizer.cancel(true);
                            normalizer = null;
                            return null;
                        }
                    }
                    lncResult = null;
                    try {
                        lncResult = (Object[]) normalizer.get();
                    } catch (InterruptedException e) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        ErrorReporter.report(e, "LNCWorker");
                        cancel(true);
                    } catch (CancellationException e) {
                        cancel(true);
                    }
                    normalizer = null;
                    if (isCancelled()) {
                        return null;
                    }
                }
                ConsoleHub.log.setActive(false);
            }
            System.gc();
            results = null;
            if (analyseForLnc) {
                ConsoleHub.log.writeLineAndGetStart(logPrefix + " analysing frames of integration" + integrationSuffix + " for Local Normalization Correction");
                ConsoleHub.log.setActive(true);
                // frameLevels is allocated per frame and band for the analysis.
                frameLevels = new double[frameCount][depth];
                LncRejectionWorker lncRejecter = new LncRejectionWorker(this, frameResult);
                AppState.lncExecutor.submit(lncRejecter);
                while (!lncRejecter.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        lncRejecter.cancel(true);
                        lncRejecter = null;
                        return null;
                    }
                }
                try {
                    results = (Object[]) lncRejecter.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e, "LNCRejectionWorker");
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                lncRejecter = null;
                if (isCancelled()) {
                    return null;
                }
                ConsoleHub.log.setActive(false);
            }
            // Frees the source image after the LNC workers are finished.
            frameResult[1] = null;  // free memory
            System.gc();
            int blockSize = readBufferElements;
            energy = new float[frameCount][blockSize];
            outputRows = null;
            if (frameWeights != null) {
                outputRows = new short[frameCount][blockSize];
            }
            imageData = new float[frameCount][blockSize];
            if (frameWeights != null) {
                integratedWeights = new short[frameCount][blockSize];
            }
            // One reader slot per band per block, plus one spare block.
            int readers = (pixelsPerFrame / blockSize + 1) * depth;
            pipelines = new FloatPixelReader[readers];
            int readNo = -1;
            if (isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            if (baseName.equals(TalbeVik.frameTypes[0])) {
                ConsoleHub.log.writeLineAndGetStart(logPrefix + " integrating " + frameCount + " frames of integration" + integrationSuffix + " ... ");
            }
            ConsoleHub.log.setActive(false);
            ConsoleWindow.writeLineAndGetStart(logPrefix + " starting actual integration...");
            ConsoleHub.log.sendToWorker("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logPrefix + " starting actual integration...", null, 0, 0);
            // Rejection setup happens before the block loop.
            OutlierRejection.start(results, frameLevels, offsets);
            int left = 0;
            int right = 0;
            int row = 0;
            if (!debayerFlag) {
                // Short result array, wrapped as USHORT, so stored bits 0x8000 and above read back
                // as 32,768 to 65,535.
                short[] stack0 = new short[pixelCount];
                float[] stackF = null;
                chunkValues = new float[blockSize];
                chunkWeights = null;
                if (frameWeights != null && !noWeightImage) {
                    chunkWeights = new short[blockSize];
                }
                for (int rowNo = 0; rowNo < pixelsPerFrame; rowNo += blockSize) {
                    int lastRow = rowNo + blockSize;
                    if (pixelsPerFrame - rowNo < blockSize) {
                        lastRow = pixelsPerFrame;
                    }
                    ConsoleWindow.replaceLastLine(logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow);
                    ConsoleHub.log.sendToWorker("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow, null, 0, 0);
                    for (int channelNo = 0; channelNo < depth; channelNo++) {
                        readNo++;
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // The first read also queues the next one.
                        if (readNo == 0) {
                            pipelines[readNo] = new FloatPixelReader(this, rowNo, channelNo, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo]);
                            if (channelNo + 1 < depth) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            } else if (rowNo + blockSize < pixelsPerFrame) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            }
                        } else if (channelNo + 1 < depth) {
                            pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo + 1]);
                        } else if (rowNo + blockSize < pixelsPerFrame) {
                            pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo + 1]);
                        }
                        while (!pipelines[readNo].isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(progressStep);
                        }
                        try {
                            setProgress(progressStep);
                            pipelines[readNo].get();
                            left = pipelines[readNo].getLeft();
                            right = pipelines[readNo].getRight();
                            row = pipelines[readNo].getRow();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "FloatPixelReader");
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                        pipelines[readNo] = null;
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // The block is copied out before the calculators are submitted.
                        for (int k = 0; k < frameCount; k++) {
                            System.arraycopy(energy[k], 0, imageData[k], 0, left);
                            if (frameWeights != null) {
                                System.arraycopy(outputRows[k], 0, integratedWeights[k], 0, left);
                            }
                        }
                        flipped = false;
                        for (int i = 0; i < chunkCount; i++) {
                            chunkIntegrators[i] = new FloatPixelCalculator(this, i, chunkRows, row, right);
                            TalbeVik.pixelPool.submit(chunkIntegrators[i]);
                        }
                        for (int i = 0; i < chunkCount; i++) {
                            while (!chunkIntegrators[i].isDone()) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                }
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(progressStep);
                            }
                            try {
                                stackF = (float[]) chunkIntegrators[i].get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                            chunkIntegrators[i] = null;
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            for (int n = 0; n < chunkRows; n++) {
                                int bufferOffset = channelNo + (i * chunkRows + n) * depth;
                                int targetOffset = channelNo + (rowNo + i * chunkRows + n) * depth;
                                if (targetOffset < pixelCount) {
                                    // Truncated through int to short, with unsigned values up to
                                    // 65,535 keeping their bits.
                                    stack0[targetOffset] = (short) (int) stackF[n];
                                    if (createRejectionMap) {
                                        rejectionBytes[bufferOffset] = clampToByte(stackF[chunkRows + n]);
                                        if (hasFrameWeights && createWeightMap) {
                                            weightBytes[bufferOffset] = scaleToByte(stackF[2 * chunkRows + n]);
                                            if (createNormalizationMap) {
                                                normalizationValues[bufferOffset] = stackF[3 * chunkRows + n];
                                            }
                                        } else if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = stackF[2 * chunkRows + n];
                                        }
                                    } else if (hasFrameWeights && createWeightMap) {
                                        weightBytes[bufferOffset] = scaleToByte(stackF[chunkRows + n]);
                                        if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = stackF[2 * chunkRows + n];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationValues[bufferOffset] = stackF[chunkRows + n];
                                    }
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int mapOffset = rowNo * depth;
                        if (createRejectionMap) {
                            rejectionMapFile.writeBytes(mapOffset, rejectionBytes, 0);
                        }
                        if (createWeightMap) {
                            weightMapFile.writeBytes(mapOffset, weightBytes, 0);
                        }
                        if (createNormalizationMap) {
                            normalizationMapFile.writeFloats(mapOffset, normalizationValues, 0);
                        }
                    }
                }
                chunkWeights = null;
                chunkValues = null;
                energy = null;
                outputRows = null;
                imageData = null;
                integratedWeights = null;
                ConsoleWindow.writeLine(logPrefix + " constructing integration result");
                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                // The USHORT raster interprets the stored short bits as unsigned.
                DataBufferUShort ushortBuffer = new DataBufferUShort(stack0, pixelCount);
                WritableRaster theRaster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, imageWidth, height,
                        depth, imageWidth * depth, bandIndices), ushortBuffer, null);
                ComponentColorModel Cm = new ComponentColorModel(colorSpace, cacheEnabled, alphaPremultiplied, bitDepth,
                        theRaster.getDataBuffer().getDataType());
                frameResult[1] = new BufferedImage(Cm, theRaster, false, new Properties());
                frameResult[27] = lncResult;
            } else {
                // Divisor derived from MathUtil.pow(2.0, 16.0) minus one. Each calculator value is
                // divided by it before being stored in the float result.
                float scale = (float) (MathUtil.pow(2.0, 16.0) - 1.0) / 1.0F;
                float[] stackF = new float[pixelCount];
                float[] chunkResult = null;
                chunkValues = new float[blockSize];
                chunkWeights = null;
                if (frameWeights != null && !noWeightImage) {
                    chunkWeights = new short[blockSize];
                }
                for (int rowNo = 0; rowNo < pixelsPerFrame; rowNo += blockSize) {
                    int lastRow = rowNo + blockSize;
                    if (pixelsPerFrame - rowNo < blockSize) {
                        lastRow = pixelsPerFrame;
                    }
                    ConsoleWindow.replaceLastLine(logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow);
                    ConsoleHub.log.sendToWorker("replaceLastLineOfConsoleString", 0, 0, logPrefix + " integrating pixels " + (rowNo + 1) + " to " + lastRow, null, 0, 0);
                    for (int channelNo = 0; channelNo < depth; channelNo++) {
                        readNo++;
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        if (readNo == 0) {
                            pipelines[readNo] = new FloatPixelReader(this, rowNo, channelNo, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo]);
                            if (channelNo + 1 < depth) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            } else if (rowNo + blockSize < pixelsPerFrame) {
                                pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                                AppState.readerExecutor.submit(pipelines[readNo + 1]);
                            }
                        } else if (channelNo + 1 < depth) {
                            pipelines[readNo + 1] = new FloatPixelReader(this, rowNo, channelNo + 1, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo + 1]);
                        } else if (rowNo + blockSize < pixelsPerFrame) {
                            pipelines[readNo + 1] = new FloatPixelReader(this, rowNo + blockSize, 0, blockSize, noWeightImage, dataType);
                            AppState.readerExecutor.submit(pipelines[readNo + 1]);
                        }
                        while (!pipelines[readNo].isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(progressStep);
                        }
                        try {
                            setProgress(progressStep);
                            pipelines[readNo].get();
                            left = pipelines[readNo].getLeft();
                            right = pipelines[readNo].getRight();
                            row = pipelines[readNo].getRow();
                        } catch (InterruptedException e) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            ErrorReporter.report(e, "FloatPixelReader");
                            cancel(true);
                        } catch (CancellationException e) {
                            cancel(true);
                        }
                        pipelines[readNo] = null;
                        if (isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        for (int k = 0; k < frameCount; k++) {
                            System.arraycopy(energy[k], 0, imageData[k], 0, left);
                            if (frameWeights != null) {
                                System.arraycopy(outputRows[k], 0, integratedWeights[k], 0, left);
                            }
                        }
                        flipped = false;
                        for (int i = 0; i < chunkCount; i++) {
                            chunkIntegrators[i] = new FloatPixelCalculator(this, i, chunkRows, row, right);
                            TalbeVik.pixelPool.submit(chunkIntegrators[i]);
                        }
                        for (int i = 0; i < chunkCount; i++) {
                            while (!chunkIntegrators[i].isDone()) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                }
                                if (isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(progressStep);
                            }
                            try {
                                chunkResult = (float[]) chunkIntegrators[i].get();
                            } catch (InterruptedException e) {
                                cancel(true);
                            } catch (ExecutionException e) {
                                cancel(true);
                            } catch (CancellationException e) {
                                cancel(true);
                            }
                            chunkIntegrators[i] = null;
                            if (isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            for (int n = 0; n < chunkRows; n++) {
                                int bufferOffset = channelNo + (i * chunkRows + n) * depth;
                                int targetOffset = channelNo + (rowNo + i * chunkRows + n) * depth;
                                if (targetOffset < pixelCount) {
                                    // Only the integrated value is divided by scale; map segments
                                    // are stored as produced.
                                    stackF[targetOffset] = chunkResult[n] / scale;
                                    if (createRejectionMap) {
                                        rejectionBytes[bufferOffset] = clampToByte(chunkResult[chunkRows + n]);
                                        if (hasFrameWeights && createWeightMap) {
                                            weightBytes[bufferOffset] = scaleToByte(chunkResult[2 * chunkRows + n]);
                                            if (createNormalizationMap) {
                                                normalizationValues[bufferOffset] = chunkResult[3 * chunkRows + n];
                                            }
                                        } else if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = chunkResult[2 * chunkRows + n];
                                        }
                                    } else if (hasFrameWeights && createWeightMap) {
                                        weightBytes[bufferOffset] = scaleToByte(chunkResult[chunkRows + n]);
                                        if (createNormalizationMap) {
                                            normalizationValues[bufferOffset] = chunkResult[2 * chunkRows + n];
                                        }
                                    } else if (createNormalizationMap) {
                                        normalizationValues[bufferOffset] = chunkResult[chunkRows + n];
                                    }
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int mapOffset = rowNo * depth;
                        if (createRejectionMap) {
                            rejectionMapFile.writeBytes(mapOffset, rejectionBytes, 0);
                        }
                        if (createWeightMap) {
                            weightMapFile.writeBytes(mapOffset, weightBytes, 0);
                        }
                        if (createNormalizationMap) {
                            normalizationMapFile.writeFloats(mapOffset, normalizationValues, 0);
                        }
                    }
                }
                chunkWeights = null;
                chunkValues = null;
                energy = null;
                outputRows = null;
                imageData = null;
                integratedWeights = null;
                ConsoleWindow.writeLine(logPrefix + " constructing integration result");
                ConsoleHub.log.sendToWorker("writeLineToConsoleString", 0, 0, logPrefix + " constructing integration result", null, 0, 0);
                // The float result keeps the source geometry with the values divided by scale.
                DataBufferFloat floatBuffer = new DataBufferFloat(stackF, pixelCount);
                WritableRaster theRaster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, imageWidth, height,
                        depth, imageWidth * depth, bandIndices), floatBuffer, null);
                ComponentColorModel Cm = new ComponentColorModel(colorSpace, cacheEnabled, alphaPremultiplied, bitDepth,
                        theRaster.getDataBuffer().getDataType());
                frameResult[1] = new BufferedImage(Cm, theRaster, false, new Properties());
                frameResult[27] = lncResult;
            }
            OutlierRejection.finish();
            frameData = null;
            channelData = null;
            frameScalesX = null;
            deltas = null;
            pixelSums = null;
            chromaU = null;
            chromaV = null;
            alphaPlane = null;
            grid = null;
            if (Thread.interrupted()) {
                return null;
            }
            setProgress(98);
        }
        // Without keepData, the static mappings are released here; done() checks for null before
        // releasing again.
        if (!keepData) {
            integrationMap.release();
            integrationMap = null;
            if (stackB != null) {
                stackB.release();
                stackB = null;
            }
        }
        // Slots are dropped so that done() finds nothing left to cancel.
        pipelines = null;
        chunkIntegrators = null;
        // The array returned is the last loaded frame's array, or the fresh header array, with
        // slots 1, 15, 27 and 48 updated.
        frameResult[48] = medianLevel;
        frameResult[15] = binOffsets;
        // Clears the interrupt flag while testing it; an interrupted run returns null instead of
        // the result.
        if (Thread.interrupted()) {
            return null;
        }
        setProgress(100);
        return frameResult;
    }

   /**
    * Runs on the event dispatch thread after doInBackground ends or is cancelled. get() is called
    * only to choose the log line from the outcome.
    */
   @Override
   public void done() {

      try {

         get();

         talbeVik.ConsoleWindow.writeLine(
               logPrefix + " integration task has completed" );

      }
      catch ( InterruptedException e ) {

         talbeVik.ConsoleWindow.writeLine(
               logPrefix + " integration task was interrupted" );

      }
      catch ( final ExecutionException e ) {

         talbeVik.ConsoleWindow.writeLine( logPrefix
               + " integration task encountered an execution exception" );

         ErrorReporter.report( e, "Integrator" );

      }
      catch ( CancellationException e ) {

         talbeVik.ConsoleWindow.writeLine( logPrefix + " integration task was cancelled" );
      }

      // The fields are static, so releasing them here nulls the mapping for every instance.
      // keepData leaves them mapped.
      if ( !keepData ) {

         if ( integrationMap != null ) {

            integrationMap.release();

            integrationMap = null;
         }

         if ( stackB != null ) {

            stackB.release();

            stackB = null;
         }
      }

      // Cancels any loaders still queued ahead and any readers or calculators still in flight
      // after an early return.
      cancelFrameTasks();

      cancelAllTasks();

      // Drops the large arrays so the result can outlive them without holding them in memory.
      frameWeights = null;

      imageData = null;

      energy = null;

      outputRows = null;

      integratedWeights = null;

      pipelines = null;

      chunkIntegrators = null;

      talbeVik.ConsoleWindow.writeLine( logPrefix + " integration task finished" );

      System.gc();

   }

   /**
    * data rows are {value, weight}, and the result is the weighted root mean square deviation from
    * mean. Example: values 1, 2, 3, 4 with weight 1 and mean 2.5 give sqrt(5 / 4) = 1.118.
    */
   static float weightedStdDev( final float[][] data, float mean ) {

      // Fewer than four rows always give 0, whatever the weights.
      if ( data.length < 4 ) return 0;

      float sumWeights = 0;
      int validPoints = 0;

      for ( int i = 0; i < data.length; i++ ) {

         // Only non-zero weights are counted, but zero-weight rows add nothing to sigma anyway, so
         // only the divisor changes.
         if ( data[i][1] != 0 ) {

            sumWeights += data[i][1];

            validPoints++;
         }
      }

      float sigma;

      if ( validPoints > 0 ) {

         sigma = 0f;

         for ( int i = 0; i < data.length; i++ ) {

            float f = data[i][0] - mean;

            sigma += data[i][1] * f * f;
         }

         // The divisor is the weight sum, not the row count, so doubling every weight leaves sigma
         // unchanged.
         sigma /= sumWeights;

         sigma = ( float ) Math.sqrt( sigma );

      }
      else {

         sigma = 0f;
      }

      return sigma;
   }

   /**
    * Population standard deviation, dividing by n rather than n - 1, that ignores NaN entries.
    * Example: {1, 2, NaN, 3, 4} with mean 2.5 gives sqrt(5 / 4) = 1.118.
    */
   static float stdDev( final float[] data, float mean ) {

      // Arrays shorter than four give 0, even when every value differs from mean.
      if ( data.length < 4 ) return 0;

      float sigma = 0f;

      int realLength = data.length;

      for ( int i = 0; i < data.length; i++ ) {

         float f = data[i] - mean;

         // A NaN difference, from a NaN entry or a NaN mean, is left out and shortens the divisor.
         // With a NaN mean every entry is left out, and the result is 0.
         if ( !Float.isNaN( f ) ) sigma += f * f;
         
         else realLength--;
      }

      if ( realLength > 0 ) {

         sigma /= realLength;

         sigma = ( float ) Math.sqrt( sigma );
      }
      
      return sigma;
   }

   /**
    * Reads the static width, height and depth, so it must run after runIntegration has set them
    * for the current frames.
    */
   private static double[] computeCentroid(Object[] result) {
      long integratedSum = 0;
      // Starts the minimum at Integer.MAX_VALUE and the maximum at 0, so the first positive sample
      // sets both.
      double minX = Integer.MAX_VALUE;
      double maxX = 0;
      double minY = Integer.MAX_VALUE;
      double maxY = 0;
      for (int b = 0; b < depth; b++) {
         for (int y = 0; y < height; y++) {
            for (int x = 0; x < imageWidth; x++) {
               // Counts positive samples in every band, so a position positive in three bands
               // counts three times.
               if (((BufferedImage) result[1]).getRaster().getSampleDouble(x, y, b) > 0) {
                  integratedSum++;
                  if (x < minX) {
                     minX = x;
                  }
                  if (x > maxX) {
                     maxX = x;
                  }
                  if (y < minY) {
                     minY = y;
                  }
                  if (y > maxY) {
                     maxY = y;
                  }
               }  
            }
         }
      }
      // Centre of the bounding box, not an intensity centroid: positive x from 10 to 110 gives 60.
      // With no positive sample, minX stays Integer.MAX_VALUE and maxX 0, giving about 1.07e9.
      double xCentroid = (minX + ((maxX  - minX) / 2));
      double yCentroid = (minY + ((maxY  - minY) / 2));
      // Positive samples divided by the band count. Example: 3 bands with 900, 1,000 and 1,100
      // positive samples give 1,000.
      double frameCentroid = ((double) integratedSum) / depth;
      return new double[] {
            xCentroid, yCentroid, frameCentroid,
      };
   }
   
   // Retries the match with the preceding name-table entry until one succeeds
   // or the first entry has been tried.
   private static int findWithFallback(int r, String subject, double[][] cache) {
       // -1 is the failure value from Matcher.match and starts the loop.
       int score = -1;
       
       while (score == -1) {            
           // Each attempt uses the static imageWidth and height with the frame count and the
           // centre rows.
           score = Matcher.match(imageWidth, height, r, subject, cache);
           if (score == -1) {
               // On failure, subject becomes the entry just before its current position in
               // NameTable.names.
               for (int i = 0; i < NameTable.names.length; i++) {
                   if (subject.equals(NameTable.names[i]) && i > 0) {
                       subject = NameTable.names[i - 1];
                       break;
                   }
               }            
           }
           // The loop stops as soon as subject equals names[0], before a match with it is tried,
           // unless names[0] was the subject passed in. Example: starting at names[2], attempts
           // use names[2] and names[1], then stop.
           if (subject.equals(NameTable.names[0])) {
               break;
           }              
       }
       return score;
   }
   
   /**
    * SwingWorker entry point on a background thread. The returned array becomes the value get()
    * yields in done().
    */
   @Override
   protected Object doInBackground() {
       return runIntegration();
   }
}
