package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JTextField;
import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * Settings and state of step "2) CALIBRATE", shared by its tasks (MasterBiasTask,
 * CreateMasterDarkTask, CalibrationTask, BadPixelMapTask, CalibrationDetailsWorker). Names that
 * the tasks read under different names are separate fields here; the step's starter sets each
 * group together. An instance is the listener of the "2) CALIBRATE" button.
 */
public class CalibrationSettings implements ActionListener {

	// modes of CreateMasterDarkTask
	public static final String HOT_PIXEL_TYPE = "hot pixels";
	public static final String MASTER_DARK_TYPE = "master dark";
	public static final String HOT_PIXEL_AND_DARK_TYPE = "hot pixels and master dark";
	public static final String MASTER_DARK_FLAT_TYPE = "master dark flat";
	// modes of CalibrationTask
	public static final String createMasterFlatsMode = "master flats";
	public static final String collectColdPixelsMode = "cold pixels";
	public static final String coldPixelsAndMasterFlatsMode = "cold pixels and master flats";

	/***************************************************************************
	* Hand-over flags. Each task clears its own done flag when built and sets it when it ends.
	***************************************************************************/
	// the settings are in place (the starter sets every name)
	public static volatile boolean started, biasSettingsReady, previousTaskDone;
	// the frame table is ready for the step (the starter sets every name)
	public static volatile boolean frameListReady, rawFramesLoaded, preSortDone;
	// master bias done (MasterBiasTask)
	public static volatile boolean biasDone;
	public static volatile boolean darkDone, darkFlatDone;
	// master flats done (CalibrationTask)
	public static volatile boolean flatTaskFinished;
	// bad pixel map done (BadPixelMapTask)
	public static volatile boolean badPixelMapDone;
	public static volatile boolean finished, stopped, active;
	// false while CalibrationDetailsWorker assigns masters; star analysis waits on it
	public static volatile boolean running = true;

	/***************************************************************************
	* Progress of the step: task i of n with weight 1/n
	***************************************************************************/
	public static volatile int stepIndex, taskCounter;
	public static volatile double stepWeight = 1.0, totalSteps = 1.0, taskFraction = 1.0;
	// disk space the running task needs
	public static volatile double requiredGb;

	/***************************************************************************
	* Loader and integration settings (several names per setting, see the starter)
	***************************************************************************/
	public static boolean forceCfa, overrideBayer, useCfa, debayerEnabled, debayer;
	public static String cfaPattern, overrideBayerPattern, defaultCfa, defaultCfaPattern, bayerPattern;
	public static String demosaicAlgorithm, inputOptions, frameKind, sourceDir;
	public static Object[] loaderFlag, biasLevel, sensorGain, binning;
	public static String loaderFirstParameter, cropX, pixelSize, gain;
	public static String loaderSecondParameter, cropY, pixelDepth, offset;
	public static boolean integrationMode, stackMode, stackScale;
	public static double badPixelSigma, sigmaFactor;
	public static double badPixelLimit, thresholdScale, badPixelWindow;
	public static boolean applyDarkScaling, collectStatistics;
	public static String flatBlurMethod, flatNormalizationMode;

	// hot and cold pixel maps of the step: {Object[] frame, String group, Integer w, Integer h}
	public static final ArrayList<Object[]> badPixelMaps = new ArrayList<Object[]>();
	public static final ArrayList<Object[]> frameResults = badPixelMaps, calibrationResults = badPixelMaps;
	// frames the maps came from
	public static int darkCount, flatCount;
	// the master tasks the starter scheduled (null: not scheduled)
	public static Object masterBiasFrame, masterDarkFrame, masterFlatFrame, masterDark, masterDarkFlat;

	/**
	 * The "2) CALIBRATE" button: copies the step's settings from the main window, opens the step's
	 * console and starts a task for each kind of checked calibration frame in the frame table, then
	 * the assignment of the masters to the checked lights.
	 */
	public void actionPerformed(ActionEvent e) {
		Object[][] frames = ExecutorHub.frameTable;
		if (frames == null) return;
		boolean bias = false, darks = false, darkFlats = false, flats = false, lights = false, masterDarks = false, masterFlats = false;
		for (Object[] row : frames) {
			if (!Boolean.TRUE.equals(row[0])) continue;
			String type = (String) row[1];
			bias |= type.startsWith(TalbeVik.frameTypes[3]);
			darkFlats |= type.startsWith(TalbeVik.frameTypes[11]);
			darks |= type.startsWith(TalbeVik.frameTypes[2]) && !type.startsWith(TalbeVik.frameTypes[11]);
			flats |= type.startsWith(TalbeVik.frameTypes[1]);
			lights |= type.startsWith(TalbeVik.frameTypes[0]);
			masterDarks |= type.startsWith(TalbeVik.frameTypes[8]) && !type.startsWith(TalbeVik.frameTypes[12]);
			masterFlats |= type.startsWith(TalbeVik.frameTypes[7]);
		}
		// hot pixels come from the darks, or from the master darks when no darks are checked; cold pixels likewise
		String darkType = (String) TalbeVik.darkTypeComboBox.getSelectedItem();
		String flatType = (String) TalbeVik.flatTypeComboBox.getSelectedItem();
		boolean hotPixels = !darkType.equals(MASTER_DARK_TYPE), coldPixels = !flatType.equals(createMasterFlatsMode);
		boolean badPixelMap = hotPixels && (darks || masterDarks) || coldPixels && (flats || masterFlats);
		int tasks = (bias ? 1 : 0) + (darks ? 1 : 0) + (darkFlats ? 1 : 0) + (flats ? 1 : 0) + (badPixelMap ? 1 : 0);
		if (tasks == 0 && !lights) return;
		float oneA = bias ? kappa(TalbeVik.fieldOneA) : 0f, oneB = bias ? kappa(TalbeVik.fieldOneB) : 0f;
		float twoA = darks || darkFlats ? kappa(TalbeVik.fieldTwoA) : 0f, twoB = darks || darkFlats ? kappa(TalbeVik.fieldTwoB) : 0f;
		float threeA = flats ? kappa(TalbeVik.fieldThreeA) : 0f, threeB = flats ? kappa(TalbeVik.fieldThreeB) : 0f;
		started = biasSettingsReady = previousTaskDone = false;
		frameListReady = rawFramesLoaded = preSortDone = false;
		forceCfa = overrideBayer = useCfa = debayerEnabled = debayer = TalbeVik.forceBayerCfaCheckBox.isSelected();
		cfaPattern = overrideBayerPattern = defaultCfa = defaultCfaPattern = bayerPattern = (String) TalbeVik.bayerPatternComboBox.getSelectedItem();
		demosaicAlgorithm = inputOptions = frameKind = sourceDir = TalbeVik.importModes[0];
		flatBlurMethod = (String) TalbeVik.flatBlurMethodComboBox.getSelectedItem();
		flatNormalizationMode = (String) TalbeVik.flatNormalizationMethodComboBox.getSelectedItem();
		badPixelSigma = sigmaFactor = kappa(TalbeVik.hotPixelSigmaField);
		badPixelLimit = thresholdScale = badPixelWindow = kappa(TalbeVik.coldPixelLimitField);
		badPixelMaps.clear();
		darkCount = flatCount = 0;
		loaderFlag = biasLevel = sensorGain = binning = null;
		loaderFirstParameter = cropX = pixelSize = gain = TalbeVik.statisticsModes[0];
		loaderSecondParameter = cropY = pixelDepth = offset = null;
		stepIndex = taskCounter = 0;
		stepWeight = totalSteps = taskFraction = 1.0 / Math.max(tasks, 1);
		stopped = false;
		// the done flags of the tasks not started, so that the tasks waiting on them go on
		biasDone = !bias;
		darkDone = !darks;
		darkFlatDone = !darkFlats;
		flatTaskFinished = !flats;
		badPixelMapDone = !badPixelMap;
		ProgressDialog console = new ProgressDialog(TalbeVik.mainFrame, "2) CALIBRATE", "2) CALIBRATE: creating master frames...",
				true, true, TalbeVik.appIcon);
		ConsoleLog.use(console);
		stepConsole = console;
		openTasks = tasks + (lights ? 1 : 0);
		AppState.setCurrentStep("2) CALIBRATE");
		boolean rejectionMaps = TalbeVik.rejectionMapBox.isSelected();
		if (bias) start(new MasterBiasTask((String) TalbeVik.modeComboOne.getSelectedItem(), (String) TalbeVik.subComboOne.getSelectedItem(),
				oneA, oneB, rejectionMaps));
		// master darks per exposure (within 5 %), ISO and size
		if (darks) start(new CreateMasterDarkTask(darkType, (String) TalbeVik.modeComboTwo.getSelectedItem(),
				(String) TalbeVik.subComboTwo.getSelectedItem(), twoA, twoB, rejectionMaps, true));
		if (darkFlats) start(new CreateMasterDarkTask(MASTER_DARK_FLAT_TYPE, (String) TalbeVik.modeComboTwo.getSelectedItem(),
				(String) TalbeVik.subComboTwo.getSelectedItem(), twoA, twoB, rejectionMaps, true));
		if (flats) start(new CalibrationTask(flatType, (String) TalbeVik.modeComboThree.getSelectedItem(),
				(String) TalbeVik.subComboThree.getSelectedItem(), threeA, threeB, rejectionMaps));
		if (badPixelMap) start(new BadPixelMapTask(hotPixels && !darks, coldPixels && !flats, true));
		if (lights) start(new CalibrationDetailsWorker(this));
		started = biasSettingsReady = previousTaskDone = true;
		frameListReady = rawFramesLoaded = preSortDone = true;
	}

	private static float kappa(JTextField field) {
		return Float.parseFloat(field.getText().trim());
	}

	// the step's console, closed when the last of its openTasks tasks has ended
	private static ProgressDialog stepConsole;
	private static int openTasks;

	/** A task of the step follows its own progress on the step's console. */
	private static void start(SwingWorker task) {
		task.addPropertyChangeListener((PropertyChangeListener) task);
		task.addPropertyChangeListener(e -> {
			if (e.getNewValue() == SwingWorker.StateValue.DONE && --openTasks == 0) stepConsole.close();
		});
		ExecutorHub.executor.submit(task);
	}

	/** After a failed or cancelled task: drops the step's results and ends the waiting steps. */
	public static void reset() {
		synchronized (badPixelMaps) {
			badPixelMaps.clear();
		}
		darkCount = 0;
		flatCount = 0;
		stepIndex = 0;
		taskCounter = 0;
		requiredGb = 0.0;
		stopped = true;
		finished = true;
	}
}
