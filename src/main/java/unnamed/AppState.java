package unnamed;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.util.concurrent.ExecutorService;

import javax.swing.JSlider;
import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;

/**
 * The run-time state the main frame hands to its listeners. The shared members are those of
 * ExecutorHub; the names here are the ones only these callers use.
 */
public class AppState extends ExecutorHub {

	// the command of the action being run (OpenFileListener)
	public String currentAction;

	public static final ExecutorService analyserExecutor = executor, badPixelMapExecutor = executor,
			flatAnalyserExecutor = executor, flatAnalysisExecutor = executor, frameLoaderExecutor = executor,
			imageExecutor = executor, imageSaverExecutor = executor, integratorExecutor = executor,
			locationScaleExecutor = executor, mapExecutor = executor, normalizationExecutor = executor,
			normalizationMapExecutor = executor, readerExecutor = executor, workers = executor;

	public static File[] biasFrames, darkFlatFrames, bpmFrames, lightFrames;
	public static int darkFlatCount, bpmCount;
	public static Object[][] biasRows, bpmRows, channelRows, darkFlatRows, darkRows, flatRows, masterBiasRows,
			masterDarkFlatRows, masterDarkRows, masterFlatRows, otherRows;

	public static int selectedFileIndex = -1, otherFileIndex = -1;
	public static File otherFile;
	// known reference set of the star analysis (null while none)
	public static Object referenceSet;

	public static final String[] channelNames = defaultChannels;
	// the working directory path under the loaders' names
	public static String frameCache, targetName;

	public static volatile boolean workDirSet;
	public static boolean modePromptShown;
	public static File currentDirectory;

	public static SwingWorker<?, ?> histogramTask;
	public static HistogramView progressBar, progressModeBar;
	public static LimitSettings limitSettings = new LimitSettings();
	public static Object cachedResult;
	// number of frames the running step works on
	public static int stepCount = 1;

	/** A histogram view that redraws itself with the given number of bins. */
	public interface HistogramView {
		void refresh(int bins);
	}

	/** Normalisation limits, in thousandths. */
	public static class LimitSettings {
		public JSlider lowerLimitSlider = new JSlider(0, 1000, 100);
		public JSlider compactLimitSlider = new JSlider(0, 1000, 500);
		public JSlider upperLimitSlider = new JSlider(0, 1000, 900);
	}

	public static boolean updateControls(boolean enable, boolean b, boolean c, boolean tableEnabled, boolean e) {
		return reenableFrame(enable, b, c, tableEnabled, e);
	}

	public static boolean prepareFrameTable(boolean enable, boolean b, boolean c, boolean tableEnabled, boolean e) {
		return reenableFrame(enable, b, c, tableEnabled, e);
	}

	/** Size of the file choosers: two thirds of the screen. */
	public static Dimension chooserSize() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		return new Dimension(screen.width * 2 / 3, screen.height * 2 / 3);
	}

	public static void reportStep(String step) {
		reportFailure(step);
	}

	public static void restorePanel(String step) {
		reportFailure(step);
	}

	public static void endStep(String step) {
		reportFailure(step);
	}

	/** A step that starts: its name goes to the status line. */
	public static void setCurrentStep(String step) {
		setStatus(step + "...");
	}

	/** Clears the result text of the last run. */
	public static void clearStatus() {
		onEdt(() -> statusText.setText(""));
	}

	public static void logLine(String message) {
		ConsoleWindow.writeLine(message);
		setStatus(message);
		closeConsole();
		reenableFrame(true, false, false, true, false);
	}

	public static void reportDone(String message) {
		logLine(message);
	}
}
