package unnamed;

import talbeVik.ConsoleWindow;
import java.beans.PropertyChangeListener;
import javax.swing.SwingWorker;

/**
 * SwingWorker that receives the integration settings. The constructor only stores them and writes
 * a settings summary to ConsoleWindow and to ConsoleLog.window.
 */
public class IntegrationWorker2 extends SwingWorker implements PropertyChangeListener {

	
	/**
	 * 2^8 - 1 = 255, the largest unsigned byte value.
	 */
	private static final short UNSIGNED_BYTE_MAX = (short) (Math.pow(2, 8) - 1);
	
	private FrameInput[] frameLoaders;
	
	
	float[][] frameMatrix;
	
	
	String integrationMode ;
	int		frameCount;
	private boolean		debayerFlag;
	float 	kappaLow;
	float 	kappaHigh;
	boolean analyseForLnc;
	
	
	int 	index;
	private String 	baseName;
	static String 	logPrefix;
	
	String inputName;
	private String errorMessage;


	short[] frameWeights;
	boolean hasFrameWeights;


	boolean computeStatistics;
	
	
	public boolean completed;
	public  boolean aborted;
	boolean aborted2;
	
	
	boolean createWeightMap;
	boolean createNormalizationMap;
	boolean clipped;
	int frameIndex ;
	String lncDegree;
	int iterations;

	private boolean keepData;
	private Object[] frameHeader;

	private String integrationSuffix;

	private boolean alphaEnabled;

	private Object[][] mapHeaders;

	private boolean calibratedMode;

	private Object[][] cells;

	private double medianLevel;
	

	/**
	 * baseName, inputName and indexString must be non-null because equals is called on them. The
	 * combo boxes are read here, so the log shows the selection at construction time, not later
	 * changes.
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
		
		
		// A new worker always starts with completed and aborted set to false.
		completed = false;
		aborted = false;
		
		this.frameLoaders = frameLoadersIn;

		this.integrationMode = integrationMode;
		
		// With a header, the frame count comes from element 2, which must hold an Integer for the
		// unboxing cast. Without a header, frameLoaders must be non-null and its length is used.
		if (frameHeader == null) {
			frameCount = frameLoaders.length;
		} else {
			frameCount = (int) frameHeader[2];
		}
		
		this.debayerFlag = debayerFlag;
		this.kappaLow = kappaLow;
		this.kappaHigh = kappaHigh;
		this.analyseForLnc = analyseForLnc;
		
		
		// "none" maps to index 0. Any other value goes through Integer.parseInt, so a non-numeric
		// string throws NumberFormatException and a null one throws NullPointerException here.
		if (indexString.equals("none")) {
			this.index = 0;
		} else {
			this.index = Integer.parseInt(indexString);
		}
		
		this.baseName = baseName;
		
		// logPrefix is static and shared by every instance. A baseName matching none of these
		// types leaves the value set by the previous worker, or null if none has run.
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
		
		// hasFrameWeights is true exactly when an array was passed. An empty array still counts
		// and logs only the header line.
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
		
		// A null degree becomes "none", so the log never prints "null" for it.
		if (this.lncDegree == null) {
			this.lncDegree = "none";
		}
		
		
		this.alphaEnabled = alphaEnabled2;
		this.mapHeaders = mapHeaders;
		this.calibratedMode = calibratedMode;

		this.cells = cells;
		this.medianLevel = medianLevel;
		
		String logText = null;
		
		
		// Only the light-frame branch reads the full set of UI controls; the four calibration
		// branches log a shorter summary. If baseName matches no branch, logText is still null
		// when it is written at the end.
		if (baseName.equals(talbeVik.TalbeVik.frameTypes[0])) {
			String composition = logPrefix + " composition: " + talbeVik.TalbeVik.compositionComboBox.getItemAt(talbeVik.TalbeVik.compositionComboBox.getSelectedIndex()) + System.lineSeparator();
			// errorMessage is the value reported here as the integration weights method.
			String weightMethod =  logPrefix + " integration weights: " + errorMessage + System.lineSeparator();				
			String projection = (String) talbeVik.TalbeVik.projectionComboBox.getItemAt(talbeVik.TalbeVik.projectionComboBox.getSelectedIndex());
			
			String projectionText = null;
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
			
			
		    // Truncates to three decimals: 1.23456 gives (int)1234.56 = 1234, then 1.234. The
		    // selected item must be a Float, or the cast throws ClassCastException.
		    float scale = (int)(1000*((float) talbeVik.TalbeVik.scaleComboBox.getItemAt(talbeVik.TalbeVik.scaleComboBox.getSelectedIndex())))/(float)1000.;
		    
		    String scalingMethod = null;
		    
		    String bayerPattern = (String) talbeVik.TalbeVik.demosaicAlgorithmComboBox.getItemAt(talbeVik.TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
		    String demosaicPattern = (String) talbeVik.TalbeVik.demosaicPatternComboBox.getItemAt(talbeVik.TalbeVik.demosaicPatternComboBox.getSelectedIndex());
		    String demosaicingParameters = null;
		    String forceCFAText = null;
		    
		    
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
				
				if (talbeVik.TalbeVik.nuosCheckBox.isSelected()) {
					NUOS = "-NUOS";
				} 
				
				// The first two resampling filters are logged without the NUOS suffix. The others
				// get it when the checkbox is selected.
				if (resamplingFilter.equals(talbeVik.TalbeVik.resamplingFilters[0]) | resamplingFilter.equals(talbeVik.TalbeVik.resamplingFilters[1])) {
					regularIntegration = logPrefix + " regular integration/no Drizzle: data resampling filter: " + resamplingFilter + System.lineSeparator();
				} else {
					regularIntegration = logPrefix + " regular integration/no Drizzle: data resampling filter: " + resamplingFilter + NUOS + System.lineSeparator();
				}
				
				scalingMethod = logPrefix + " scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
				demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " demosaic algorithm: " + bayerPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicPattern + System.lineSeparator();
			} else {
				
				// Same three-decimal truncation as scale, but here the selected droplet item must
				// be a Double.
				float dropSize = (int)(1000*((double) talbeVik.TalbeVik.dropletSizeComboBox.getItemAt(talbeVik.TalbeVik.dropletSizeComboBox.getSelectedIndex())))/(float)1000.;
				String kernelString = (String) talbeVik.TalbeVik.kernelComboBox.getItemAt(talbeVik.TalbeVik.kernelComboBox.getSelectedIndex());

				// Only methods 1 and 2 fill these strings. Any other method leaves
				// regularIntegration, scalingMethod and demosaicingParameters null, and string
				// concatenation then prints "null" for each of them.
				if (integrationMethodString .equals(talbeVik.TalbeVik.integrationMethods[1])) {

					regularIntegration = logPrefix + " Drizzle integration: kernel: " + kernelString + System.lineSeparator() + logPrefix + " Drizzle integration: droplet size: " + dropSize + "x pixel" + System.lineSeparator();
					scalingMethod = logPrefix + " Drizzle integration: scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
					demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " demosaic algorithm: " + bayerPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicPattern + System.lineSeparator();
				} else if (integrationMethodString .equals(talbeVik.TalbeVik.integrationMethods[2])) {

					regularIntegration = logPrefix + " Bayer Drizzle integration: kernel: " + kernelString + System.lineSeparator() +
							logPrefix + " Bayer Drizzle integration: droplet size: " + dropSize + "x pixel" + System.lineSeparator();					
					scalingMethod = logPrefix + " Bayer Drizzle integration: scaling integration/increasing resolution: " + scale + "x" + System.lineSeparator();
					
					// For Bayer Drizzle the selected algorithm is replaced by a label string. Any
					// algorithm outside the listed indices falls back to demosaicAlgorithms[0].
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
										
					// Replaces the force-CFA text chosen earlier, because in this mode CFA frames
					// are processed without demosaicing.
					if (talbeVik.TalbeVik.forceCfaCheckBox.isSelected()==true) {
						forceCFAText = "Force CFA enabled: forcing Bayer CFA processing";
					} else {
						forceCFAText = "Force CFA disabled: only processing Bayer CFA frames if frames contain relevant metadata";
					}
											
					demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " NOT demosaicing (Bayer Drizzle)"  + System.lineSeparator() + logPrefix + " demosaic algorithm: " + bayerPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicPattern + System.lineSeparator();
		
				}
			}

			
			String statisticalFiltering;
			// The first rejection filter logs only its name. Any other filter also logs the LNC
			// analysis flag, both kappa values, the diffraction protection index and aborted2 as
			// "create rejection map".
			if (this.inputName.equals(talbeVik.TalbeVik.rejectionFilters[0])) {			
				statisticalFiltering = logPrefix + " outlier rejection filter: " + this.inputName + System.lineSeparator();
			} else {
				
				String LNCRejectionIndex = indexString;					
				// Maps "0" back to "none", so both spellings of an empty index print the same way
				// in the log.
				if (LNCRejectionIndex.equals("0")) {
					LNCRejectionIndex = "none";
				}
				
				statisticalFiltering =  logPrefix + " outlier rejection local normalization: " + this.analyseForLnc + System.lineSeparator() + logPrefix + " outlier rejection filter: " + this.inputName + System.lineSeparator() + logPrefix + " outlier rejection kappa low: " + this.kappaLow + System.lineSeparator() +  logPrefix + " outlier rejection kappa high: " + this.kappaHigh + System.lineSeparator() + logPrefix + " outlier rejection diffraction protection: " + LNCRejectionIndex + System.lineSeparator() + logPrefix + " create rejection map: " + this.aborted2 + System.lineSeparator();								
			}
			
			String LNCString;

			// clipped decides whether the degree and iteration count are logged under the Local
			// Normalization Correction heading.
			if (this.clipped == true) {
				
				LNCString = 
						logPrefix + " use Local Normalization Correction: " + this.clipped + System.lineSeparator() + 
						logPrefix + " Local Normalization Correction degree: " + this.lncDegree + System.lineSeparator() + 
						logPrefix + " Local Normalization Correction iterations: " + this.iterations + System.lineSeparator();
			} else {
				LNCString = logPrefix + " use Local Normalization Correction: " + this.clipped + System.lineSeparator();
			}
		
			
			String integrationModeText = logPrefix + " integration mode: " + this.integrationMode + System.lineSeparator(); 

			// Every method except the first adds a note that the mode is forced for drizzle flux
			// conservation. integrationMode itself is not changed here.
			if (!integrationMethodString.equals(talbeVik.TalbeVik.integrationMethods[0])) {
				integrationModeText = logPrefix + " integration mode: " + this.integrationMode + "(" + integrationMethodString + " so forcing " + this.integrationMode + " integration mode for flux conservation of drizzle integration)" + System.lineSeparator();					
			}						
			
			
			String normalizationMode = (String) talbeVik.TalbeVik.normalizationModeComboBox.getItemAt(talbeVik.TalbeVik.normalizationModeComboBox.getSelectedIndex());
			String normalizationMethodString = (String) talbeVik.TalbeVik.normalizationMethodComboBox.getItemAt(talbeVik.TalbeVik.normalizationMethodComboBox.getSelectedIndex());

			String normalizationText =	logPrefix + " normalization mode: " + normalizationMode + System.lineSeparator() + logPrefix + " normalization method: " + normalizationMethodString + System.lineSeparator(); 
	
			String weightsText;
			
			if (this.hasFrameWeights) {
				weightsText = logPrefix + " integrating with the following weights per frame: " + System.lineSeparator();

				// Frames are numbered from 1 in the log, so index 0 prints as frame 1.
				for (int i = 0; i < this.frameWeights.length; i++) {
					weightsText = weightsText + logPrefix + " frame: " + (i+1) + " weight: " + this.frameWeights[i] + System.lineSeparator();
				}

			} else {
				weightsText = logPrefix + " no integration weights per frame " + System.lineSeparator();
			}		
			
			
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
			// Flat frames also log normalization and blur lines. The dark, bias and dark flat
			// branches leave normalization out.
			String normalizationText;
			integrationMode = this.integrationMode;
		    kappaLow = this.kappaLow;
		    kappaHigh = this.kappaHigh;
		    String statisticalFiltering = this.inputName;
		    String blurString = (String) talbeVik.TalbeVik.flatBlurMethodComboBox.getItemAt(talbeVik.TalbeVik.flatBlurMethodComboBox.getSelectedIndex());
		    String normalizationMethodString = (String) talbeVik.TalbeVik.flatNormalizationMethodComboBox.getItemAt(talbeVik.TalbeVik.flatNormalizationMethodComboBox.getSelectedIndex());

			normalizationText = logPrefix + " normalization mode: " + "regular" + System.lineSeparator() + 
								logPrefix + " normalization method: " + normalizationMethodString  + System.lineSeparator() +
								logPrefix + " blur method: " + blurString  + System.lineSeparator();
			
			// At this point logText holds only the rejection lines. The assignment below prepends
			// the header and appends this text, so this block must run first.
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
			// Calibration frames are logged as not demosaiced. The algorithm and pattern shown are
			// the current UI selections.
			String demosaicingParameters = logPrefix + " " + forceCFAText + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix  + " demosaic algorithm: " + demosaicPattern  + System.lineSeparator() + logPrefix + " demosaic pattern: " + demosaicMethod + System.lineSeparator();
		    logText =  logPrefix + " starting integration task..." + System.lineSeparator() + 
					   integrationModeText + 
					   regularIntegration +
					   demosaicingParameters +
					   normalizationText +
					   logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.baseName + System.lineSeparator() +
					   logText;
			
		} else if (baseName.equals(talbeVik.TalbeVik.frameTypes[2])) {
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
				
		
		// The same text goes to ConsoleWindow directly and, through sendToWorker, to
		// ConsoleLog.window.
		ConsoleWindow.writeLine(logText);
		ConsoleLog.window.sendToWorker("writeLineToConsoleString", 0, 0, logText, null, 0, 0);
	}

	
}
