package unnamed;

/**
 * Settings and state of step "3) ANALYSE STARS" (StarAnalysisWorker); registration waits on
 * ready and stops on failed.
 */
public class NormalizationFlags {

	public static volatile boolean ready, failed, active, finished;

	// false cancels the analysis
	public volatile boolean running;
	public ProgressDialog console;

	// loader arguments: master frame scale factors, demosaic algorithm, CFA pattern, force CFA
	public double biasPath = 1.0, darkPath = 1.0, flatPath = 1.0;
	public boolean badPixelPath;
	public String pedestalCurve;
	public String lastReference;
	public boolean dimensions;
	public Object[] sampleSettings;
	public String subpathSetting, subregion;
	public boolean scaleOption, iterations, width, bandCount, cropStart;
	public double residuals = 1.0, threshold = 1.0, mode = 1.0;
	// star analysis: per channel, star limit on, automatic star target
	public boolean starSettings, analysisOptions;
	public int report;
	// the table rebuild after the analysis
	public boolean fitsOutput;
}
