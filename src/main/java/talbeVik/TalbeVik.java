/*
 * Holds the program's shared state as static fields and builds the main window from it. Option
 * labels, formats, fonts, icons, thread pools, settings and every Swing control are created when
 * the class loads, and many names point to one and the same object. main() runs NativeLibLoader,
 * records whether the libraries loaded, and queues AppLauncher on the event dispatch thread. The
 * constructor stacks the controls into seven tabbed step panels, places the previews, star charts
 * and frame table in split panes, and wires listeners, finishing with attachStepListeners().
 * refreshLayout() keeps the left panel's share of the width across resizes through LayoutState,
 * and GammaCurves builds 65536-entry tone tables.
 */
package talbeVik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import unnamed.AppState;
import unnamed.LayoutState;

/*******************************************************************************
* TalbeVik : the main frame and the settings, option labels, formats, fonts,
* icons and thread pools shared by the whole program. main() loads the native
* libraries and starts AppLauncher on the event dispatch thread.
*******************************************************************************/
public class TalbeVik {

	/***************************************************************************
	* Option labels. Names in one group below are one and the same array.
	***************************************************************************/
	// Frame types: 0 light, 1 flat, 2 dark, 3 bias, 4 other, 6 bad pixel map, 7 master flat,
	// 8 master dark, 9 master bias, 11 dark flat, 12 master dark flat, 13 rejection map.
	// [11] begins with [2] and [12] with [8]; no other label contains [0].
	public static String[] frameTypes = { "light", "flat", "dark", "bias", "other", "unused", "bad pixel map",
			"master flat", "master dark", "master bias", "analysis", "dark flat", "master dark flat", "rejection map",
			"aligned", "integration" };
	/**
	 * Because these names are aliases and not copies, writing an element through any of them, e.g.
	 * imageTypes[1] = "x", changes frameTypes[1] for every other name too; assigning a new array
	 * to one field does not move the others.
	 */
	public static String[] FRAME_TYPES = frameTypes;
	public static String[] FRAME_TYPE_NAMES = frameTypes;
	public static String[] labels = frameTypes;
	public static String[] imageTags = frameTypes;
	public static String[] filterTags = frameTypes;
	public static String[] selectedChannels = frameTypes;
	public static String[] imageTypes = frameTypes;
	// FITS header IMAGETYP values and the frame type each one stands for
	public static String[] frameTypeAliases = { "Light Frame", "Light", "Flat Field", "Flat Frame", "Flat", "Dark Frame",
			"Dark", "Bias Frame", "Bias", "Offset" };
	/**
	 * Parallel to frameTypeAliases index by index, so both arrays must keep the same length and
	 * order: "Flat Field" at [2] gives frameTypes[1] "flat", and "Offset" at [9] gives
	 * frameTypes[3] "bias". The elements are read from frameTypes once, at class initialisation.
	 */
	public static String[] frameTypeNames = { frameTypes[0], frameTypes[0], frameTypes[1], frameTypes[1], frameTypes[1],
			frameTypes[2], frameTypes[2], frameTypes[3], frameTypes[3], frameTypes[3] };

	// demosaic algorithms: 0-4 and 10 full colour, 5, 7, 9 red channel, 6 blue, 8 green and blue,
	// 11-13 dual band
	public static String[] demosaicAlgorithms = { "bilinear", "VNG", "PPG", "AHD", "super pixel", "H-alpha", "H-beta",
			"S-II", "O-III", "N-II", "DCB", "H-alpha + O-III", "H-alpha + O-III color", "H-alpha + O-III extract" };
	/**
	 * The same array as demosaicAlgorithms, so index i means the same algorithm under all four
	 * names.
	 */
	public static String[] processingModes = demosaicAlgorithms;
	public static String[] cropKeys = demosaicAlgorithms;
	public static String[] importModes = demosaicAlgorithms;

	// CFA patterns: [0] reads the pattern from the frame (RGGB when it has none)
	public static String[] cfaPatterns = { "auto", "RGGB", "BGGR", "GRBG", "GBRG" };
	/**
	 * Used by bayerPatternComboBox, whose first item, and so its starting selection, is "auto".
	 */
	public static String[] bayerPatterns = cfaPatterns;
	public static String[] DEFAULT_CFA = cfaPatterns;

	// integration modes: [3] picks [1] below 8 frames, else [0]
	public static String[] integrationModes = { "average", "median", "maximum", "auto" };
	/**
	 * These three names are the integrationModes array itself, so their indexes follow average,
	 * median, maximum, auto.
	 */
	public static String[] gainModes = integrationModes;
	public static String[] CFA_PATTERNS = integrationModes;
	public static String[] filterProfiles = integrationModes;
	/**
	 * Short tags parallel to integrationModes, four each: "median" at [1] is tagged "med".
	 */
	public static String[] gainLabels = { "avg", "med", "max", "auto" };
	public static String[] CFA_CODES = gainLabels;
	public static String[] filterProfileTags = gainLabels;

	// outlier rejection: [0] up to 4 frames, [2] 5 to 16, [4] more than 16
	public static String[] noiseMethods = { "no rejection", "sigma clip", "winsorized sigma clip", "median kappa sigma clip",
			"linear fit clip" };
	public static String[] NOISE_REDUCTION_TYPES = noiseMethods;
	public static String[] noiseReductionModes = noiseMethods;
	public static String[] rejectionFilters = noiseMethods;
	/**
	 * Short tags parallel to noiseMethods, five each: "winsorized sigma clip" at [2] is tagged
	 * "WSC", "linear fit clip" at [4] "LFC".
	 */
	public static String[] noiseLabels = { "noRej", "SC", "WSC", "MKSC", "LFC" };
	public static String[] NOISE_REDUCTION_CODES = noiseLabels;
	public static String[] noiseReductionTags = noiseLabels;

	/**
	 * Frame weighting choices; integrationWeightComboBox lists them through the
	 * integrationWeightModes name.
	 */
	public static String[] outputModes = { "equal", "quality", "SNR" };
	public static String[] DEFAULT_OPTIONS = outputModes;
	public static String[] integrationWeightModes = outputModes;

	// combine channels: [1] colour mix plus the target background, [2] each channel's background kept and
	// scaled to the target, [3] and [4] as [1] and [2] with each channel scaled to the target scale
	public static String[] combineModes = { "none", "colour mix + background", "colour mix, backgrounds kept",
			"scaled colour mix + background", "scaled colour mix, backgrounds kept" };
	/**
	 * Two more names for the combineModes array.
	 */
	public static String[] colorCombineModes = combineModes;
	public static String[] r = combineModes;

	/**
	 * Listed by both flatNormalizationMethodComboBox on the calibrate tab and
	 * normalizationModeComboBox on the integrate tab.
	 */
	public static String[] normalizationModes = { "no normalization", "additive", "multiplicative",
			"additive with scaling", "multiplicative with scaling" };

	// flat blur: [0] none, [1..5] blur level 1 to 5, [6] fitted vignetting model; tags for [0..5]
	public static String[] blurMethods = { "none", "blur 1", "blur 2", "blur 3", "blur 4", "blur 5", "vignetting model" };
	/**
	 * blurMethodTags[i] tags blurMethods[i] for i from 0 to 5, e.g. "blur 3" at [3] is "B3";
	 * blurMethods has seven entries and this array six.
	 */
	public static String[] blurMethodTags = { "noBlur", "B1", "B2", "B3", "B4", "B5" };

	/**
	 * Listed by integrationMethodComboBox on the integrate tab.
	 */
	public static String[] integrationMethods = { "regular", "drizzle", "Bayer drizzle" };
	/**
	 * Listed by both registrationModeBox on the register tab and compositionComboBox on the
	 * integrate tab.
	 */
	public static String[] registrationModes = { "normal", "mosaic", "no registration" };
	public static String[] registrationModels = { "projective", "calibrated projective" };
	/**
	 * The same array as registrationModels.
	 */
	public static String[] modelTypes = registrationModels;
	// items of the bias, dark and flat mode combos: [2] has no rejection, [3] picks it by frame count
	public static String[] modeNames = integrationModes;
	public static String[] projectionMethods = { "per channel", "fixed set" };
	public static String[] projections = { "same as reference", "calibrated" };
	/**
	 * Fourteen entries, the last "none"; listed by projectionMethodBox on the register tab.
	 */
	public static String[] projectionTypes = { "rectilinear", "equirectangular", "mercator", "cylindrical", "stereographic",
			"orthographic", "sinusoidal", "fisheye", "transverse mercator", "lambert", "panini", "gnomonic", "azimuthal",
			"none" };
	public static String[] methodNames = { "translation", "projective" };
	public static String[] classNames = { "rectilinear" };
	public static String[] resamplingFilters = { "bilinear", "bicubic", "lanczos-3" };
	public static String[] rejectionContexts = { "frames", "pixels" };
	public static String[] scaleModes = { "location", "location and scale" };
	public static String[] statisticsModes = { "default", "hot pixel threshold" };
	public static String[] statisticsTypes = { "median" };
	public static String[] channelModes = { "all channels", "per channel" };
	public static String[] channelNames = { "linear", "sRGB", "Adobe RGB" };
	public static String[] estimationModes = { "median" };
	public static String[] estimatorModes = { "MAD" };
	public static String[] estimatorNames = { "normal", "Poisson" };
	public static String[] winsorCutoffOptions = { "1.5", "2.0", "3.0" };
	public static String[] SORT_KEYS = { "file name", "type", "ISO/gain", "exposure", "star count", "FWHM", "quality",
			"background", "dispersion", "SNR", "registration RMS", "weight" };
	/**
	 * Seventeen headings; the entries at indexes 5, 8 and 13 are "-".
	 */
	public static String[] TABLE_COLUMNS = { "use", "type", "file", "ISO/gain", "exposure", "-", "stars",
			"normalization", "-", "FWHM", "quality", "registration", "camera/filter", "-", "dimensions", "CFA", "format" };
	public static String[] tableColumns = TABLE_COLUMNS;

	// default colour matrix arguments: not set
	public static double[][] NOT_SET = null;
	/**
	 * These four hold the null that NOT_SET had at class initialisation; assigning NOT_SET later
	 * leaves them null.
	 */
	public static double[][] nullValue = NOT_SET;
	public static double[][] defaultOption = NOT_SET;
	public static double[][] defaultLoaderSetting = NOT_SET;
	public static double[][] defaultPixelShift = NOT_SET;
	/**
	 * An identity matrix, e.g. {r, g, b} times it gives {r, g, b} back.
	 */
	public static double[][] defaultMatrix = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
	/**
	 * A separate identity array, so writing into defaultMatrix does not change this one.
	 */
	public static double[][] calibratedProjectionOption = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

	/***************************************************************************
	* Formats, fonts, colours and icons
	***************************************************************************/
	public static DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * A second "0.00" instance, not an alias of decimalFormat; both round to two decimals, e.g.
	 * 3.14159 gives "3.14".
	 */
	public static DecimalFormat decimal = new DecimalFormat("0.00");
	/**
	 * DecimalFormat rounds half-even by default, so 2.5 gives "2" and 3.5 gives "4"; integerFormat
	 * and countFormat are this same instance, so applyPattern through any of the three changes
	 * all.
	 */
	public static DecimalFormat integer = new DecimalFormat("0");
	public static DecimalFormat integerFormat = integer;
	/**
	 * Pads to at least two digits, e.g. 7 gives "07" and 123 stays "123".
	 */
	public static DecimalFormat formatter = new DecimalFormat("00");
	/**
	 * Three decimals; rmsFormat is this same instance.
	 */
	public static DecimalFormat format = new DecimalFormat("0.000");
	public static DecimalFormat rmsFormat = format;
	/**
	 * Four decimals, e.g. 1.23456 gives "1.2346"; multiplierFormat is this same instance.
	 */
	public static DecimalFormat numberFormat = new DecimalFormat("0.0000");
	public static DecimalFormat multiplierFormat = numberFormat;
	public static DecimalFormat angleFormat = new DecimalFormat("0.000");
	public static DecimalFormat fieldOfViewFormat = angleFormat;
	/**
	 * Six decimals, e.g. 0.0012345 gives "0.001235".
	 */
	public static DecimalFormat pixelScaleFormat = new DecimalFormat("0.000000");
	public static DecimalFormat countFormat = integer;
	public static DecimalFormat qualityFormat = new DecimalFormat("0.0");
	public static DecimalFormat gbFormat = new DecimalFormat("0.0");
	public static DecimalFormat GB_FORMAT = gbFormat;
	/**
	 * FORMAT_1 to FORMAT_5 pad to one to five digits, e.g. 42 gives "042" with FORMAT_3 and
	 * "00042" with FORMAT_5.
	 */
	public static NumberFormat FORMAT_1 = new DecimalFormat("0");
	public static NumberFormat FORMAT_2 = new DecimalFormat("00");
	public static NumberFormat FORMAT_3 = new DecimalFormat("000");
	public static NumberFormat FORMAT_4 = new DecimalFormat("0000");
	public static NumberFormat FORMAT_5 = new DecimalFormat("00000");
	/**
	 * The one shared GammaCurves instance; each call on it builds a new table.
	 */
	public static GammaCurves gammaCurves = new GammaCurves();

	public static Font mainFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	/**
	 * Four more names for mainFont.
	 */
	public static Font labelFont = mainFont;
	public static Font uiFont = mainFont;
	public static Font dialogFont = mainFont;
	public static Font textFont = mainFont;
	public static Font detailsFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
	/**
	 * axisFont is detailsFont, one point smaller than mainFont.
	 */
	public static Font axisFont = detailsFont;
	public static Font titleFont = new Font(Font.SANS_SERIF, Font.BOLD, 13);
	/**
	 * Monospaced, and set on ExecutorHub.statusText in the constructor.
	 */
	public static Font consoleFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font CONSOLE_FONT = consoleFont;
	/**
	 * A light cyan used as the status label's text colour on the dark grey status bar.
	 */
	public static Color statusColor = new Color(204, 255, 255);

	// blank placeholder icons
	public static Image windowIcon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
	public static Image appIcon = windowIcon;
	/**
	 * ImageIcon wraps windowIcon; the four names below all point to this one icon.
	 */
	public static Icon dialogIcon = new ImageIcon(windowIcon);
	public static Icon icon = dialogIcon;
	public static Icon warningIcon = dialogIcon;
	public static Icon WARNING_ICON = warningIcon;
	public static Icon warningIcon3 = warningIcon;

	/***************************************************************************
	* Machine, memory, thread pools and settings
	***************************************************************************/
	public static String osName = System.getProperty("os.name").toLowerCase();
	/**
	 * Read once at class load.
	 */
	public static int threadCount = Runtime.getRuntime().availableProcessors();
	public static long maxMemory = Runtime.getRuntime().maxMemory();
	/**
	 * Integer division truncates: 4294967296 bytes gives 4096 MB, and 1.5 MB rounds down to 1.
	 */
	public static long appHeapMb = maxMemory / (1024 * 1024);
	// heap size in MB
	public static double sensorGain = appHeapMb;
	/**
	 * Each of these doubles copies appHeapMb once at class load; changing one changes neither the
	 * other nor appHeapMb.
	 */
	public static double memoryBudget = appHeapMb;
	/**
	 * Casts the platform bean to the com.sun.management interface to reach the total physical
	 * memory in bytes, then truncates to MB, e.g. 17179869184 bytes gives 16384.
	 */
	public static long systemRamMb = ((com.sun.management.OperatingSystemMXBean) ManagementFactory
			.getOperatingSystemMXBean()).getTotalMemorySize() / (1024 * 1024);
	// free space of the working directory's disk in GB, set with the working directory
	public static double freeDiskSpaceGB;
	/**
	 * A separate double, not tied to freeDiskSpaceGB; like it, 0.0 until assigned.
	 */
	public static double freeGb;
	public static double freeSpaceGb;

	/**
	 * Five separate cached pools: each starts threads on demand and reuses idle ones, so none has
	 * a fixed thread count.
	 */
	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static ExecutorService workerPool = Executors.newCachedThreadPool();
	public static ExecutorService pixelPool = Executors.newCachedThreadPool();
	public static ExecutorService calibrationExecutor = Executors.newCachedThreadPool();
	public static ExecutorService patternExecutor = Executors.newCachedThreadPool();
	/**
	 * Null until assigned.
	 */
	public static Timer activeTask;

	public static boolean consoleEnabled = true;
	/**
	 * A count of console lines.
	 */
	public static int consoleMaxLines = 5000;
	/**
	 * Null until the console window is built; the console button and requestConsoleRepaint check
	 * for that.
	 */
	public static ConsoleWindow consoleWindow;
	public static boolean toolTipsEnabled = true;
	public static boolean soundEnabled = false;
	public static boolean preferRawReader = false;
	public static boolean fastSaveEnabled = false;
	public static boolean fastSaveSupported = false;
	public static boolean channelsSplit = false;
	public static boolean sessionsSplit = false;
	public static boolean licensed = false;

	// native libraries (NativeLibLoader)
	public static String log = "";
	/**
	 * main() reads this after NativeLibLoader.initialize() into nativeLibLoaded.
	 */
	public static boolean libLoaded = false;
	public static boolean nativeLibLoaded = false;
	public static File rawLibFile;
	public static String rawLibPath;
	public static File converterFile;
	public static String converterPath;

	/***************************************************************************
	* Main frame and controls
	***************************************************************************/
	public static JFrame mainFrame;
	/**
	 * MAIN_FRAME and parent are null until the constructor points them at mainFrame.
	 */
	public static JFrame MAIN_FRAME;
	public static JFrame parent;
	public static JSplitPane splitPane;
	public static JSplitPane lowerSplitPane;
	public static JPanel mainPanel = new JPanel(new BorderLayout());
	public static JPanel plotPanel = new JPanel(new BorderLayout());
	public static JPanel logPanel = new JPanel(new BorderLayout());
	public static JPanel contentPanel = new JPanel(new BorderLayout());
	/**
	 * A single space keeps the label one text line tall before any status is shown.
	 */
	public static JLabel statusLabel = new JLabel(" ");
	/**
	 * Holds percents from 0 to 100; the constructor turns on its painted string, so 42 shows as
	 * "42%".
	 */
	public static JProgressBar progressBar = new JProgressBar(0, 100);
	// the frame table (ExecutorHub.table) is shown in this scroll pane
	public static JScrollPane tablePane = new JScrollPane();
	public static JPanel inputPreview = new JPanel();
	public static JPanel outputPreview = new JPanel();
	/**
	 * Both preview boxes start ticked.
	 */
	public static JCheckBox autoScale = new JCheckBox("auto scale", true);
	public static JCheckBox resampleEnabled = new JCheckBox("resample preview", true);
	// the preview's histogram and save button (unnamed.PreviewHistogram, unnamed.SaveImageListener)
	public static JCheckBox histogramBox = new JCheckBox("histogram");
	public static JButton savePreviewButton = new JButton("save image");

	// 1) load
	public static JButton workDirButton = new JButton("set working directory");
	public static JCheckBox multiChannelBox = new JCheckBox("multi-channel/filter mode");
	public static JCheckBox multiSessionBox = new JCheckBox("multi-session mode");
	public static JCheckBox assignChannelBox = new JCheckBox("ask channel on load");
	public static JCheckBox assignSessionBox = new JCheckBox("ask session on load");
	public static JCheckBox selectAllOtherCalBox = new JCheckBox("select others", true);
	public static JLabel selectOthersLabel = new JLabel("all");
	/**
	 * button() sets the action command and a tooltip, here "opens lights"; the eleven open buttons
	 * share one listener class, and each event carries the button's own command.
	 */
	public static JButton openLightsButton = button("lights", "OpenLights");
	public static JButton openFlatsButton = button("flats", "OpenFlats");
	public static JButton openDarksButton = button("darks", "OpenDarks");
	public static JButton openBiasButton = button("bias", "OpenBiass");
	public static JButton openDarkFlatsButton = button("dark flats", "OpenDarkFlats");
	public static JButton openMasterFlatButton = button("master flat", "OpenMasterFlat");
	public static JButton openMasterDarkButton = button("master dark", "OpenMasterDark");
	public static JButton openMasterDarkFlatButton = button("master dark flat", "OpenMasterDarkFlat");
	public static JButton openMasterBiasButton = button("master bias", "OpenMasterBiass");
	public static JButton openBpmButton = button("bad pixel map", "openBPM");
	public static JButton openOtherButton = button("other/processed", "OpenOtherProcessed");
	/**
	 * Commands starting with "remove" get the tooltip "removes the deselected frames of this
	 * type".
	 */
	public static JButton removeBiasButton = button("remove bias", "removeDeselectedBiass");
	public static JButton removeDarkFlatsButton = button("remove dark flats", "removeDeselectedDarkFlats");
	public static JButton removeBpmButton = button("remove bad pixel maps", "removeDeselectedBPM");

	// 2) calibrate
	public static JComboBox<String> bayerPatternComboBox = new JComboBox<String>(cfaPatterns);
	/**
	 * The same combo object, so a selection read through either name is the same.
	 */
	public static JComboBox<String> demosaicPatternComboBox = bayerPatternComboBox;
	public static JCheckBox forceBayerCfaCheckBox = new JCheckBox("force Bayer CFA");
	/**
	 * The same check box as forceBayerCfaCheckBox.
	 */
	public static JCheckBox forceCfaCheckBox = forceBayerCfaCheckBox;
	public static JComboBox<String> flatBlurMethodComboBox = new JComboBox<String>(blurMethods);
	public static JComboBox<String> flatNormalizationMethodComboBox = new JComboBox<String>(normalizationModes);
	/**
	 * The three mode combos pair with the three rejection combos and their fields as the bias,
	 * dark and flat rows of the calibrate tab; each mode combo gets its own ModeComboListener in
	 * the constructor.
	 */
	public static JComboBox<String> modeComboOne = new JComboBox<String>(modeNames);
	public static JComboBox<String> modeComboTwo = new JComboBox<String>(modeNames);
	public static JComboBox<String> modeComboThree = new JComboBox<String>(modeNames);
	public static JComboBox<String> subComboOne = new JComboBox<String>(noiseMethods);
	public static JComboBox<String> subComboTwo = new JComboBox<String>(noiseMethods);
	public static JComboBox<String> subComboThree = new JComboBox<String>(noiseMethods);
	/**
	 * Both bias fields and both dark fields start at "3.0", five columns wide.
	 */
	public static JTextField fieldOneA = new JTextField("3.0", 5);
	public static JTextField fieldOneB = new JTextField("3.0", 5);
	public static JTextField fieldTwoA = new JTextField("3.0", 5);
	public static JTextField fieldTwoB = new JTextField("3.0", 5);
	/**
	 * The flat row has four fields, C and D beyond the two the bias and dark rows have.
	 */
	public static JTextField fieldThreeA = new JTextField("3.0", 5);
	public static JTextField fieldThreeB = new JTextField("3.0", 5);
	public static JTextField fieldThreeC = new JTextField("3.0", 5);
	public static JTextField fieldThreeD = new JTextField("3.0", 5);
	// what the darks and the flats make: masters, hot/cold pixel maps or both, and the pixel limits
	public static JComboBox<String> darkTypeComboBox = new JComboBox<String>(new String[] { unnamed.CalibrationSettings.MASTER_DARK_TYPE,
			unnamed.CalibrationSettings.HOT_PIXEL_TYPE, unnamed.CalibrationSettings.HOT_PIXEL_AND_DARK_TYPE });
	public static JComboBox<String> flatTypeComboBox = new JComboBox<String>(new String[] { unnamed.CalibrationSettings.createMasterFlatsMode,
			unnamed.CalibrationSettings.collectColdPixelsMode, unnamed.CalibrationSettings.coldPixelsAndMasterFlatsMode });
	/**
	 * Starts at 5.0 sigma; the cold pixel limit below starts at 0.5.
	 */
	public static JTextField hotPixelSigmaField = new JTextField("5.0", 5);
	public static JTextField coldPixelLimitField = new JTextField("0.5", 5);
	/**
	 * The "limit" box and its target of 100 stars form one row of the star tab; the constructor
	 * disables the target field and gives the box a CheckBoxEnableListener.
	 */
	public static JCheckBox checkBoxEnable = new JCheckBox("limit");
	public static JTextField enableTarget = new JTextField("100", 5);
	public static JCheckBox rejectionMapBox = new JCheckBox("create rejection maps");
	/**
	 * Gets a new CalibrationSettings as its action listener.
	 */
	public static JButton calibrateButton = new JButton("2) CALIBRATE");

	// 3) analyse stars
	public static JButton analyseStarsButton = new JButton("3) ANALYSE STARS");
	public static JButton detectStarsButton = new JButton("detect stars in selected frame");

	// 4) register
	public static JComboBox<String> registrationModelBox = new JComboBox<String>(registrationModels);
	public static JComboBox<String> projectionMethodBox = new JComboBox<String>(projectionTypes);
	public static JComboBox<String> registrationModeBox = new JComboBox<String>(registrationModes);
	public static JCheckBox distortionCorrectionBox = new JCheckBox("distortion correction");
	/**
	 * Gets a CalibrationFlags listener.
	 */
	public static JButton registerButton = new JButton("4) REGISTER");

	// 7) tools
	public static JButton combineChannelsButton = button("combine channels", "combineChannels");
	/**
	 * Starts empty, which the tools tab labels as "measured".
	 */
	public static JTextField backgroundValuesField = new JTextField("", 15);
	/**
	 * These three tool buttons each get a new ImageToolAction.
	 */
	public static JButton neutralizeBackgroundButton = new JButton("neutralize background");
	public static JButton calibrateStarColorsButton = new JButton("calibrate star colors");
	public static JButton alignChannelsButton = new JButton("align channels");

	// 5) normalize
	public static JCheckBox outlierTrashCheckBox = new JCheckBox("reject outliers");
	public static JComboBox<String> outlierMethodComboBox = new JComboBox<String>(noiseMethods);
	public static JComboBox<String> bayerMethodComboBox = new JComboBox<String>(demosaicAlgorithms);
	public static JCheckBox subtractDarkCheckBox = new JCheckBox("subtract dark");
	/**
	 * An array-built combo starts on its first item, so the dark multiplier starts at 1.0, the low
	 * optimization value at 0.5 and the cutoff sigma at 3.0.
	 */
	public static JComboBox<Double> darkMultiplierComboBox = new JComboBox<Double>(new Double[] { 1.0, 0.5, 1.5, 2.0 });
	public static JCheckBox darkOptimizationCheckBox = new JCheckBox("dark optimization");
	public static JComboBox<Double> darkOptimizationLowComboBox = new JComboBox<Double>(new Double[] { 0.5, 0.25, 0.75 });
	public static JCheckBox darkOptimizationOffCheckBox = new JCheckBox("no dark optimization");
	public static JComboBox<Double> cutoffSigmaComboBox = new JComboBox<Double>(new Double[] { 3.0, 2.0, 2.5, 4.0 });
	public static JCheckBox subtractPedestalCheckBox = new JCheckBox("subtract pedestal");
	public static JCheckBox bayerCheckBox = new JCheckBox("Bayer");
	public static JComboBox<String> projectionMethodComboBox = new JComboBox<String>(projectionMethods);
	public static JComboBox<String> colorMethodComboBox = new JComboBox<String>(channelNames);
	public static JCheckBox applyFlatCheckBox = new JCheckBox("apply flat");
	public static JComboBox<String> winsorCutoffBandComboBox = new JComboBox<String>(winsorCutoffOptions);
	public static JComboBox<String> fixedSetComboBox = new JComboBox<String>(channelModes);
	/**
	 * The action command "fixNormalization" and a NormalizationPanel listener are set in
	 * attachStepListeners().
	 */
	public static JButton normalizeButton = new JButton("5) NORMALIZE");

	// 6) integrate
	public static JSlider integrationPercent = new JSlider(0, 100, 100);
	public static JLabel integratedCountLabel = new JLabel(" ");
	public static JComboBox<String> compositionComboBox = new JComboBox<String>(registrationModes);
	public static JComboBox<String> projectionComboBox = new JComboBox<String>(projections);
	public static JCheckBox backgroundNeutralizationCheckBox = new JCheckBox("neutralize background");
	/**
	 * Starts at 1.0; the kernel starts on "square" and the droplet size on 1.0.
	 */
	public static JComboBox<Float> scaleComboBox = new JComboBox<Float>(new Float[] { 1.0f, 0.5f, 1.5f, 2.0f });
	public static JComboBox<String> demosaicAlgorithmComboBox = new JComboBox<String>(demosaicAlgorithms);
	public static JComboBox<String> integrationMethodComboBox = new JComboBox<String>(integrationMethods);
	public static JComboBox<String> resamplingFilterComboBox = new JComboBox<String>(resamplingFilters);
	public static JCheckBox nuosCheckBox = new JCheckBox("NUOS");
	public static JComboBox<String> kernelComboBox = new JComboBox<String>(new String[] { "square", "point", "gaussian" });
	public static JComboBox<Double> dropletSizeComboBox = new JComboBox<Double>(new Double[] { 1.0, 0.5, 0.75 });
	public static JComboBox<String> normalizationModeComboBox = new JComboBox<String>(normalizationModes);
	public static JComboBox<String> normalizationMethodComboBox = new JComboBox<String>(scaleModes);
	public static JComboBox<String> integrationModeComboBox = new JComboBox<String>(integrationModes);
	public static JComboBox<String> rejectionFilterComboBox = new JComboBox<String>(rejectionFilters);
	public static JTextField kappaLowField = new JTextField("3.0", 5);
	public static JTextField kappaHighField = new JTextField("3.0", 5);
	public static JComboBox<String> integrationWeightComboBox = new JComboBox<String>(integrationWeightModes);
	public static JCheckBox lncCheckBox = new JCheckBox("local normalization correction");
	// the degrees of NameTable.names after "none"
	public static JComboBox<String> lncDegreeComboBox = new JComboBox<String>(new String[] { "1st degree", "2nd degree", "3rd degree" });
	public static JCheckBox mbbCheckBox = new JCheckBox("multi-band blending");
	/**
	 * Starts at 10.0 percent overlap.
	 */
	public static JComboBox<Double> mbbOverlapComboBox = new JComboBox<Double>(new Double[] { 10.0, 5.0, 20.0 });
	public static JCheckBox weightMapBox = new JCheckBox("create weight map");
	public static JCheckBox normalizationMapBox = new JCheckBox("create normalization map");
	/**
	 * Gets an IntegrationSettings listener.
	 */
	public static JButton integrateButton = new JButton("6) INTEGRATE");

	/**
	 * Its command starts with "configure", so button() gives it the tooltip "memory, tool tips,
	 * console and sound"; the constructor adds a ConfigDialogAction.
	 */
	public static JButton configureButton = button("configure", "configureAPP");
	public static JButton consoleButton = new JButton("console");
	// handed to the listeners of the step controls
	public static AppState appState = new AppState();
	// the preview's RGB multipliers and histogram view
	public static unnamed.RgbMultiplierPanel rgbMultipliers = new unnamed.RgbMultiplierPanel(appState);
	/**
	 * The constructor also stores this view in AppState.progressBar and AppState.progressModeBar.
	 */
	public static unnamed.PreviewHistogram histogramView = new unnamed.PreviewHistogram();

	/***************************************************************************
	* main() : loads the native libraries and starts the program
	***************************************************************************/
	public static void main(String[] args) {
		// Runs on the main thread, before any Swing work is queued.
		NativeLibLoader.initialize();
		// Copied after initialize() returns, so nativeLibLoaded holds the value initialize() left
		// in libLoaded.
		nativeLibLoaded = libLoaded;
		// Queues AppLauncher on the event dispatch thread; main() itself returns at once.
		SwingUtilities.invokeLater(new AppLauncher());
	}

	/***************************************************************************
	* TalbeVik() : builds the main frame with the controls of every step
	***************************************************************************/
	public TalbeVik() {
		// One frame under three names, all set here.
		mainFrame = new JFrame("TalbeVik");
		MAIN_FRAME = mainFrame;
		parent = mainFrame;
		mainFrame.setIconImage(windowIcon);
		// With DO_NOTHING_ON_CLOSE, the window's close button has no effect by itself; only a
		// window listener can act on it.
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The starting size, 1400 by 900 pixels.
		mainFrame.setSize(1400, 900);

		// Each step panel stacks rows top to bottom; add() puts a label on its own row, then each
		// control on a row of its own.
		JPanel load = step();
		add(load, "open frames", openLightsButton, openFlatsButton, openDarksButton, openDarkFlatsButton, openBiasButton,
				openOtherButton, openMasterFlatButton, openMasterDarkButton, openMasterDarkFlatButton, openMasterBiasButton,
				openBpmButton);
		// A null label adds no label row, only the controls.
		add(load, null, workDirButton, multiChannelBox, multiSessionBox, assignChannelBox, assignSessionBox,
				removeBiasButton, removeDarkFlatsButton, removeBpmButton, selectAllOtherCalBox, selectOthersLabel);

		JPanel calibrate = step();
		add(calibrate, "CFA pattern", bayerPatternComboBox);
		add(calibrate, null, forceBayerCfaCheckBox);
		add(calibrate, "flat blur", flatBlurMethodComboBox);
		add(calibrate, "flat normalization", flatNormalizationMethodComboBox);
		// Makes five rows: "bias mode", then the mode combo, the rejection combo and the two
		// fields, each on its own line.
		add(calibrate, "bias mode", modeComboOne, subComboOne, fieldOneA, fieldOneB);
		add(calibrate, "dark mode", modeComboTwo, subComboTwo, fieldTwoA, fieldTwoB);
		add(calibrate, "flat mode", modeComboThree, subComboThree, fieldThreeA, fieldThreeB, fieldThreeC, fieldThreeD);
		add(calibrate, "darks make", darkTypeComboBox);
		add(calibrate, "hot pixels above (sigma)", hotPixelSigmaField);
		add(calibrate, "flats make", flatTypeComboBox);
		add(calibrate, "cold pixels below (fraction of the level)", coldPixelLimitField);
		add(calibrate, null, rejectionMapBox, calibrateButton);
		// The star target field starts disabled.
		enableTarget.setEnabled(false);

		JPanel stars = step();
		add(stars, "automatic #stars target", checkBoxEnable, enableTarget);
		add(stars, null, analyseStarsButton);
		add(stars, null, detectStarsButton);

		JPanel register = step();
		add(register, "mode", registrationModeBox);
		add(register, "model", registrationModelBox);
		add(register, null, distortionCorrectionBox);
		add(register, "projection", projectionMethodBox);
		add(register, null, registerButton);

		JPanel normalize = step();
		add(normalize, null, outlierTrashCheckBox, outlierMethodComboBox);
		add(normalize, "Bayer method", bayerMethodComboBox);
		add(normalize, null, subtractDarkCheckBox, darkMultiplierComboBox);
		add(normalize, null, darkOptimizationCheckBox, darkOptimizationLowComboBox, darkOptimizationOffCheckBox);
		add(normalize, "cutoff sigma", cutoffSigmaComboBox);
		add(normalize, null, subtractPedestalCheckBox, bayerCheckBox, applyFlatCheckBox);
		add(normalize, "projection", projectionMethodComboBox);
		add(normalize, "colour", colorMethodComboBox);
		add(normalize, "winsor cutoff", winsorCutoffBandComboBox);
		add(normalize, "fixed set", fixedSetComboBox);
		add(normalize, null, normalizeButton);

		JPanel integrate = step();
		add(integrate, "frames to integrate (%)", integrationPercent);
		add(integrate, null, integratedCountLabel);
		add(integrate, "composition", compositionComboBox);
		add(integrate, "projection", projectionComboBox);
		add(integrate, null, backgroundNeutralizationCheckBox);
		add(integrate, "scale", scaleComboBox);
		add(integrate, "demosaic", demosaicAlgorithmComboBox);
		add(integrate, "method", integrationMethodComboBox);
		add(integrate, "resampling", resamplingFilterComboBox, nuosCheckBox);
		add(integrate, "kernel", kernelComboBox, dropletSizeComboBox);
		add(integrate, "normalization", normalizationModeComboBox, normalizationMethodComboBox);
		add(integrate, "integration", integrationModeComboBox);
		add(integrate, "rejection, kappa low/high", rejectionFilterComboBox, kappaLowField, kappaHighField);
		add(integrate, "weights", integrationWeightComboBox);
		add(integrate, null, lncCheckBox, lncDegreeComboBox);
		add(integrate, "multi-band blending overlap (%)", mbbCheckBox, mbbOverlapComboBox);
		add(integrate, null, weightMapBox, normalizationMapBox, integrateButton);

		JPanel tools = step();
		add(tools, null, combineChannelsButton);
		add(tools, "sky R G B (blank: measured)", backgroundValuesField, neutralizeBackgroundButton);
		add(tools, null, calibrateStarColorsButton, alignChannelsButton);

		// Each step panel goes into a scroll pane so a long step can scroll; the tab order runs 1
		// to 7, whatever the field order above.
		JTabbedPane steps = new JTabbedPane();
		steps.addTab("1) LOAD", new JScrollPane(load));
		steps.addTab("2) CALIBRATE", new JScrollPane(calibrate));
		steps.addTab("3) ANALYSE STARS", new JScrollPane(stars));
		steps.addTab("4) REGISTER", new JScrollPane(register));
		steps.addTab("5) NORMALIZE", new JScrollPane(normalize));
		steps.addTab("6) INTEGRATE", new JScrollPane(integrate));
		steps.addTab("7) TOOLS", new JScrollPane(tools));
		// A 1 by 2 grid gives the configure and console buttons equal widths across the top.
		JPanel topButtons = new JPanel(new GridLayout(1, 2));
		topButtons.add(configureButton);
		topButtons.add(consoleButton);
		mainPanel.add(topButtons, BorderLayout.NORTH);
		mainPanel.add(steps, BorderLayout.CENTER);

		inputPreview.setBackground(Color.DARK_GRAY);
		outputPreview.setBackground(Color.BLACK);
		JPanel previews = new JPanel(new GridLayout(1, 2));
		previews.add(inputPreview);
		previews.add(outputPreview);
		JPanel previewOptions = new JPanel();
		previewOptions.add(autoScale);
		previewOptions.add(resampleEnabled);
		// GridBagLayout with default constraints keeps its single child centred at its preferred
		// size.
		outputPreview.setLayout(new java.awt.GridBagLayout());
		outputPreview.add(unnamed.ExecutorHub.previewPanel);
		// The command the histogram box's events carry; its listener is added in
		// attachStepListeners().
		histogramBox.setActionCommand("histogramCheckBoxPushed");
		// Both static slots point to the histogram view.
		AppState.progressBar = histogramView;
		AppState.progressModeBar = histogramView;
		previewOptions.add(histogramBox);
		previewOptions.add(histogramView);
		previewOptions.add(savePreviewButton);
		JPanel previewControls = new JPanel(new BorderLayout());
		previewControls.add(previewOptions, BorderLayout.NORTH);
		// A new StretchPreviewPanel fills the centre of the preview controls.
		previewControls.add(new unnamed.StretchPreviewPanel(), BorderLayout.CENTER);
		previewControls.add(rgbMultipliers, BorderLayout.EAST);
		plotPanel.add(previews, BorderLayout.CENTER);
		plotPanel.add(previewControls, BorderLayout.SOUTH);
		// star detection: its charts beside the previews, the star list below them
		unnamed.ExecutorHub.statusText.setFont(consoleFont);
		// Charts on top, the star list text below, each scrollable.
		JSplitPane starPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(unnamed.ExecutorHub.chartsContainer),
				new JScrollPane(unnamed.ExecutorHub.statusText));
		// BorderLayout.EAST takes the width of 460 and stretches the height, so the 0 does not
		// limit it.
		starPane.setPreferredSize(new Dimension(460, 0));
		// The top charts pane gets 70 percent of any extra height, the star list 30 percent.
		starPane.setResizeWeight(0.7);
		plotPanel.add(starPane, BorderLayout.EAST);
		logPanel.add(tablePane, BorderLayout.CENTER);

		// the divider stops where the frame table keeps its minimum height (AppLauncher asks for 200 pixels)
		lowerSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, plotPanel, logPanel) {
			@Override
			public void setDividerLocation(int location) {
				// Clamps each location passed here: with a maximum of 600, a request for 750
				// becomes 600, while 400 passes unchanged.
				super.setDividerLocation(Math.min(location, getMaximumDividerLocation()));
			}
		};
		// The step tabs on the left; the previews above the frame table on the right.
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainPanel, lowerSplitPane);
		progressBar.setStringPainted(true);
		statusLabel.setForeground(statusColor);
		contentPanel.setBackground(Color.DARK_GRAY);
		// The status text fills the bar, and the progress bar sits at its right end.
		contentPanel.add(statusLabel, BorderLayout.CENTER);
		contentPanel.add(progressBar, BorderLayout.EAST);
		mainFrame.getContentPane().add(splitPane, BorderLayout.CENTER);
		mainFrame.getContentPane().add(contentPanel, BorderLayout.SOUTH);

		configureButton.addActionListener(new ConfigDialogAction());
		// the console window opens behind the others; this button brings it to the front
		consoleButton.setToolTipText("brings the console window to the front");
		// Does nothing while consoleWindow is null; otherwise ConsoleToFront gets the window and
		// is queued, so it runs after this click's handling finishes.
		consoleButton.addActionListener(e -> {
			if (consoleWindow != null) {
				ConsoleToFront toFront = new ConsoleToFront();
				toFront.console = consoleWindow;
				SwingUtilities.invokeLater(toFront);
			}
		});
		// Each listener gets this frame object.
		modeComboOne.addActionListener(new ModeComboListenerOne(this));
		modeComboTwo.addActionListener(new ModeComboListenerTwo(this));
		modeComboThree.addActionListener(new ModeComboListenerThree(this));
		checkBoxEnable.addActionListener(new CheckBoxEnableListener(this));
		// The controls are static, so every construction adds these listeners to the same objects
		// again.
		attachStepListeners();
	}

	/***************************************************************************
	* attachStepListeners() : the listeners of the Open, remove, select all,
	* working directory, calibrate and register controls and of the preview
	***************************************************************************/
	public static void attachStepListeners() {
		// Needs ExecutorHub.table to exist; it becomes the scroll pane's view.
		tablePane.setViewportView(unnamed.ExecutorHub.table);
		workDirButton.addActionListener(new unnamed.WorkDirListener(appState));
		// Eleven open buttons, each with its own OpenFileListener sharing one appState.
		for (JButton open : new JButton[] { openLightsButton, openDarksButton, openFlatsButton, openBiasButton,
				openDarkFlatsButton, openMasterFlatButton, openMasterDarkButton, openMasterDarkFlatButton,
				openMasterBiasButton, openBpmButton, openOtherButton })
			open.addActionListener(new unnamed.OpenFileListener(appState));
		removeBiasButton.addActionListener(new unnamed.RemoveDeselectedBiasListener(appState));
		removeDarkFlatsButton.addActionListener(new unnamed.RemoveDeselectedDarkFlatListener(appState));
		removeBpmButton.addActionListener(new unnamed.RemoveDeselectedBpmListener(appState));
		// An item listener, so it is told both when the box is ticked and when it is cleared.
		selectAllOtherCalBox.addItemListener(new unnamed.SelectAllListener(appState));
		// ticking a mode box turns the mode on as OK in OpenFileListener's question does
		multiChannelBox.addActionListener(e -> { if (multiChannelBox.isSelected()) enableMultiChannel(); });
		multiSessionBox.addActionListener(e -> { if (multiSessionBox.isSelected()) enableMultiSession(); });
		calibrateButton.addActionListener(new unnamed.CalibrationSettings());
		registerButton.addActionListener(new unnamed.CalibrationFlags());
		// the preview: the selected frame, histogram, RGB multipliers and save
		unnamed.ExecutorHub.table.getSelectionModel().addListSelectionListener(e -> {
			// Skips the events sent while the selection is still moving, so showSelected() runs
			// once when it settles.
			if (!e.getValueIsAdjusting()) unnamed.ImageProcessor.showSelected();
		});
		histogramBox.addActionListener(new unnamed.HistogramCheckBoxListener(appState));
		// Each slider's lambda keeps its own s, so only the slider that moved is tested, and the
		// preview refreshes when the drag ends rather than on every step.
		for (JSlider s : new JSlider[] { rgbMultipliers.redSlider, rgbMultipliers.greenSlider, rgbMultipliers.blueSlider })
			s.addChangeListener(e -> {
				if (!s.getValueIsAdjusting()) unnamed.StretchPreviewPanel.refreshPreview(true);
			});
		savePreviewButton.addActionListener(new unnamed.SaveImageListener());
		analyseStarsButton.addActionListener(new unnamed.NormalizationFlags());
		detectStarsButton.addActionListener(new unnamed.StarDetectionAction());
		combineChannelsButton.addActionListener(new unnamed.ChannelCombineDialog());
		for (JButton tool : new JButton[] { neutralizeBackgroundButton, calibrateStarColorsButton, alignChannelsButton })
			tool.addActionListener(new unnamed.ImageToolAction());
		// Set before the listener is added.
		normalizeButton.setActionCommand("fixNormalization");
		normalizeButton.addActionListener(new unnamed.NormalizationPanel());
		integrateButton.addActionListener(new unnamed.IntegrationSettings());
		// a new percentage marks the lights to stack anew (the table's rebuild runs LightsToStackWorker)
		integrationPercent.addChangeListener(e -> {
			// Nothing happens while the knob is dragged or before ExecutorHub.frameTable exists;
			// each settled value builds a fresh FrameQueue that listens to its own property
			// changes.
			if (!integrationPercent.getValueIsAdjusting() && unnamed.ExecutorHub.frameTable != null) {
				unnamed.FrameQueue rebuild = new unnamed.FrameQueue();
				rebuild.addPropertyChangeListener(rebuild);
				rebuild.updateSelection(false, false, null, false, false);
			}
		});
	}

	private static JButton button(String text, String command) {
		JButton b = new JButton(text);
		b.setActionCommand(command);
		// The tooltip is chosen by command prefix, case-sensitive: "removeDeselectedBPM" gives the
		// removal text, "configureAPP" the configure text, and anything else "opens " plus the
		// text, e.g. "opens master dark".
		b.setToolTipText(command.startsWith("remove") ? "removes the deselected frames of this type"
				: command.startsWith("configure") ? "memory, tool tips, console and sound" : "opens " + text);
		return b;
	}

	private static JPanel step() {
		JPanel p = new JPanel();
		// Stacks rows top to bottom.
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		// A five-pixel empty margin on every side.
		p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return p;
	}

	// adds the label and then each control on a line of its own
	private static void add(JPanel step, String label, JComponent... controls) {
		// The label goes through the same path, so it gets a row of its own like a control.
		if (label != null) add(step, null, new JLabel(label));
		for (JComponent c : controls) {
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
			row.add(c);
			// Unbounded width but only the preferred height, so the vertical BoxLayout does not
			// stretch rows taller when the panel has room.
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
			// BoxLayout aligns rows by alignmentX; 0 keeps every row flush left.
			row.setAlignmentX(0);
			step.add(row);
		}
	}

	/***************************************************************************
	* initLayout() : sizes and places the main frame
	***************************************************************************/
	public static void initLayout() {
		// A null argument centres the frame on the screen.
		mainFrame.setLocationRelativeTo(null);
		mainFrame.validate();
	}

	/***************************************************************************
	* refreshLayout() : keeps the left panel's share of the width and redraws
	***************************************************************************/
	public static void refreshLayout() {
		// Validates first so getWidth() returns the laid-out width.
		mainFrame.validate();
		int width = splitPane.getWidth();
		if (width != LayoutState.width) {
			LayoutState.width = width;
			// Width changed: the divider is set to the saved share of the usable width, e.g. ratio
			// 0.3, width 1400 and divider 10 give (int)(0.3 * 1390) = 417.
			splitPane.setDividerLocation((int) (LayoutState.ratio * (width - splitPane.getDividerSize())));
		} else {
			// same width: the user may have moved the divider, keep its new share
			LayoutState.ratio = (double) splitPane.getDividerLocation() / (width - splitPane.getDividerSize());
		}
		// Stored on both paths, after any move above.
		LayoutState.dividerLocation = splitPane.getDividerLocation();
		// A new RedrawWorker on each call.
		new RedrawWorker().execute();
	}

	/***************************************************************************
	* requestConsoleRepaint() : repaints the console text
	***************************************************************************/
	public static void requestConsoleRepaint() {
		// Does nothing until the console window and its text area exist.
		if (consoleWindow != null && consoleWindow.textArea != null) consoleWindow.textArea.repaint();
	}

	/** Multi-channel mode on: frames carry a channel (filter) name. */
	public static void enableMultiChannel() {
		// Only sets the flag; nothing shown here sets it back to false.
		channelsSplit = true;
	}

	/** Multi-session mode on: frames carry a session name. */
	public static void enableMultiSession() {
		sessionsSplit = true;
	}

	/***************************************************************************
	* GammaCurves : 16-bit lookup tables from linear to sRGB and Adobe RGB
	***************************************************************************/
	public static class GammaCurves {
		/**
		 * Builds a new 65536-entry table on each call: linear below 0.0031308, power 1/2.4 above.
		 * Input 100 gives 12.92 * 100 = 1292, 65535 gives 65535, and 32768 gives about 0.735 of
		 * full scale, about 48190.
		 */
		public LookupTable srgbCurve() {
			short[] t = new short[65536];
			for (int i = 0; i < t.length; i++) {
				double v = i / 65535.0;
				v = v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
				// The short cast keeps the low 16 bits, so 65535 is stored as -1 with the same bit
				// pattern.
				t[i] = (short) Math.round(v * 65535);
			}
			// Offset 0, so input value i reads t[i] directly.
			return new ShortLookupTable(0, t);
		}

		public LookupTable adobeRgbCurve() {
			short[] t = new short[65536];
			for (int i = 0; i < t.length; i++) {
				// One power curve with no linear part: 0 gives 0, 65535 gives 65535, and 32768
				// gives about 0.73 of full scale, about 47800.
				t[i] = (short) Math.round(Math.pow(i / 65535.0, 1 / 2.19921875) * 65535);
			}
			return new ShortLookupTable(0, t);
		}
	}
}
