package unnamed;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import org.jfree.chart.ChartPanel;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

/**
 * Shared run-time state of the program: the executors, the frame table and the tables the
 * processing steps hand on to each other, the per-type file arrays, selection and reference,
 * and the small table and status plumbing the workers call. All members are static; the
 * main frame creates one AppState (a subclass) and hands it to the listeners that take it.
 */
public class ExecutorHub {

	/***************************************************************************
	* Executors. Workers submit to a pool and poll the nested tasks they submit in turn,
	* so every name is one cached pool, which never runs out of threads.
	***************************************************************************/
	public static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "worker");
		t.setDaemon(true);
		return t;
	});
	public static final ExecutorService alignExecutor = executor, alignmentPool = executor, analysisExecutor = executor,
			analysisPool = executor, backgroundExecutor = executor, badPixelExecutor = executor, bandPool = executor,
			calibrationExecutor = executor, calibrationPool = executor, cfaCreatorExecutor = executor,
			cfaExecutor = executor, cfaFixExecutor = executor, cfaImageExecutor = executor,
			conversionExecutor = executor, demosaicExecutor = executor, filterExecutor = executor,
			fitsExecutor = executor, frameExecutor = executor, holeFixExecutor = executor,
			hotPixelExecutor = executor, lncExecutor = executor, mainPool = executor, monochromeExecutor = executor,
			noiseExecutor = executor, normalizeExecutor = executor, normalizerExecutor = executor,
			projectionExecutor = executor, saveExecutor = executor, saverPool = executor,
			stackingExecutor = executor, statisticsExecutor = executor, workerPool = executor, writerPool = executor;

	/***************************************************************************
	* Tables. Frame table row: [0] Boolean selected, [1] String label (frame type first),
	* [2] File, [3]..[16] details (see BackgroundTask).
	***************************************************************************/
	public static Object[][] frameTable;
	// the frame table as the last LightsToStackWorker left it
	public static Object[][] integrationTable;
	public static JTable table = new JTable();
	// master assignments per light: {light, bias, bias name, dark, dark name, flat, flat name,
	// bpm, bpm name, Boolean dark scaling, double[] pedestal}
	public static Object[][] frameRecords;
	// channels and sessions per file: {File, String[] channels, String[] sessions}
	public static Object[][] calibrationTable;
	// star analysis results per frame-table row
	public static Object[][] starData;
	// registration results per frame-table row
	public static Object[][][] details;
	// normalisation results
	public static Object[] analysis;
	// {File, String[] julian dates, String[] times}
	public static Object[][] fileInfo;
	// frames that go into no file array: [0] File, [1] label
	public static Object[][] frameEntries;

	/***************************************************************************
	* Files per frame type
	***************************************************************************/
	public static File[] lightFiles, flatFiles, darkFiles, flatDarkFiles, biasFiles, otherFiles, badPixelMapFiles,
			masterFlatFiles, masterDarkFiles, masterBiasFiles, analysisFiles, rejectionMapFiles, alignedFiles, integrationFiles,
			masterDarkFlatFiles;
	public static int lightCount, flatCount, darkCount, flatDarkCount, biasCount, otherCount, badPixelMapCount,
			masterFlatCount, masterDarkCount, masterBiasCount, analysisCount, rejectionMapCount, alignedCount, integrationCount,
			masterDarkFlatCount;

	/***************************************************************************
	* Selection and reference
	***************************************************************************/
	public static File selectedFile;
	public static int selectedIndex = -1;
	public static File referenceFile;
	public static int referenceIndex = -1;
	// instrument names of the loaded frames (null while none are known)
	public static Object instruments;

	/***************************************************************************
	* Channels, sessions and groups
	***************************************************************************/
	public static final String[] defaultChannels = { "Luminance", "Red", "Green", "Blue", "H-alpha", "H-beta", "SII",
			"OIII" };
	public static final String[] channelKeywords = defaultChannels;
	public static final String[] defaultSessions = { "session 1", "session 2", "session 3" };
	public static List<String> channelList = new ArrayList<String>();
	public static List<String> sessionList = new ArrayList<String>();
	// group keys (groupKey) of the loaded lights
	public static List<String> groups;

	// the working directory path the loaders and savers get
	public static String workingDir, defaultSetting, importOptions;

	/***************************************************************************
	* Preview, result charts and status
	***************************************************************************/
	public static JComponent previewPanel = new javax.swing.JLabel();
	public static String bitsLabel, stackMode, stackMethod;
	public static Object frameCount;
	public static double zoom = 1.0;
	public static volatile boolean busy, loadingImage, imageReady;
	public static JTextComponent statusText = new javax.swing.JTextArea();
	public static JPanel resultPanel = new JPanel(), chartsContainer = new JPanel(new java.awt.GridBagLayout());
	public static ChartPanel profileChartPanel, mapChartPanel;
	public static boolean chartsShown, resultsDirty;
	public static ImageFileSaver imageSaver = new ImageFileSaver(), fastImageSaver = imageSaver;
	public static double rotationAngle, horizontalShift, verticalShift;

	/***************************************************************************
	* Table plumbing
	***************************************************************************/
	public static SwingWorker<?, ?> pendingWorker;
	public static volatile boolean stateReady;

	/** Frame type at the start of a table label: the longest frame type the label begins with. */
	public static String frameType(String label) {
		String type = "";
		for (String t : TalbeVik.frameTypes) {
			if (label.startsWith(t) && t.length() > type.length())
				type = t;
		}
		return type;
	}

	public static String frameTypeOf(String label) {
		return frameType(label);
	}

	public static String getFrameType(String label) {
		return frameType(label);
	}

	/** Group of a file: its channels and sessions in the channel/session table. */
	public static String groupKey(File file, Object[][] channelTable) {
		if (channelTable != null) {
			for (Object[] row : channelTable) {
				if (row[0] != null && row[0].equals(file))
					return join((String[]) row[1]) + " / " + join((String[]) row[2]);
			}
		}
		return "";
	}

	private static String join(String[] names) {
		return names == null ? "" : String.join(", ", names);
	}

	/**
	 * Remembers the file of the row selected in the view, read from the view's own model, and its
	 * row in the rebuilt frame table.
	 */
	public static void save() {
		int row = table.getSelectedRow();
		if (frameTable == null || row < 0 || row >= table.getModel().getRowCount())
			return;
		Object file = table.getModel().getValueAt(row, 2);
		selectedFile = null;
		selectedIndex = -1;
		for (int r = 0; r < frameTable.length; r++) {
			if (frameTable[r][2].equals(file)) {
				selectedFile = (File) file;
				selectedIndex = r;
			}
		}
	}

	/** Redraws the table on the event thread and then sets stateReady. */
	public static void refresh() {
		SwingUtilities.invokeLater(() -> {
			table.revalidate();
			table.repaint();
			stateReady = true;
		});
	}

	/** Drops the rows whose file is gone from disk, before the file arrays are rebuilt. */
	public static void fixFileArrays() {
		Object[][] rows = frameTable;
		if (rows == null)
			return;
		List<Object[]> kept = new ArrayList<Object[]>();
		for (Object[] row : rows) {
			if (row[2] instanceof File && ((File) row[2]).exists())
				kept.add(row);
		}
		frameTable = kept.isEmpty() ? null : kept.toArray(new Object[0][]);
	}

	/** Fits each column to its header and content and redraws the table. */
	public static void refreshTable(JTable t) {
		for (int c = 0; c < t.getColumnCount(); c++) {
			TableColumn column = t.getColumnModel().getColumn(c);
			TableCellRenderer hr = t.getTableHeader() != null ? t.getTableHeader().getDefaultRenderer() : null;
			int width = hr == null ? 50
					: hr.getTableCellRendererComponent(t, column.getHeaderValue(), false, false, -1, c)
							.getPreferredSize().width;
			for (int r = 0; r < t.getRowCount(); r++) {
				Component comp = t.prepareRenderer(t.getCellRenderer(r, c), r, c);
				width = Math.max(width, comp.getPreferredSize().width);
			}
			column.setPreferredWidth(width + 10);
		}
		t.revalidate();
		t.repaint();
	}

	public static void setStatus(String text) {
		SwingUtilities.invokeLater(() -> TalbeVik.statusLabel.setText(text));
	}

	/**
	 * Locks (first argument false) or restores (true) the main frame's controls; the fourth
	 * argument keeps the frame table enabled. Returns whether the controls were free before, which
	 * the caller hands back when it is done, so a nested operation leaves them locked.
	 */
	public static synchronized boolean reenableFrame(boolean enable, boolean b, boolean c, boolean tableEnabled,
			boolean e) {
		boolean wasFree = lockedControls == null;
		if (!enable && wasFree) {
			List<Component> locked = new ArrayList<Component>();
			lockedControls = locked;
			onEdt(() -> {
				if (TalbeVik.mainFrame != null)
					lock(TalbeVik.mainFrame.getContentPane(), locked);
				table.setEnabled(tableEnabled);
			});
		} else if (enable && !wasFree) {
			List<Component> locked = lockedControls;
			lockedControls = null;
			onEdt(() -> {
				for (Component comp : locked)
					comp.setEnabled(true);
				table.setEnabled(true);
			});
		}
		return wasFree;
	}

	private static List<Component> lockedControls;

	private static void lock(Component comp, List<Component> locked) {
		if (comp == table)
			return;
		if ((comp instanceof javax.swing.AbstractButton || comp instanceof javax.swing.JComboBox
				|| comp instanceof javax.swing.JTextField || comp instanceof javax.swing.JSlider)
				&& comp.isEnabled()) {
			comp.setEnabled(false);
			locked.add(comp);
		}
		if (comp instanceof java.awt.Container)
			for (Component child : ((java.awt.Container) comp).getComponents())
				lock(child, locked);
	}

	static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/***************************************************************************
	* Step status: a step that failed or was cancelled reports it, closes its console window and
	* gives the controls back.
	***************************************************************************/
	public static void reportFailure(String step) {
		ConsoleWindow.writeLine(step + ": failed or cancelled");
		setStatus(step + " failed");
		closeConsole();
		reenableFrame(true, false, false, true, false);
	}

	/** Closes the step's console window; tasks of the step still running may keep writing to it. */
	static void closeConsole() {
		ProgressDialog console = ConsoleLog.console;
		if (console != null)
			console.close();
		console = ConsoleHub.log;
		if (console != null)
			console.close();
	}

	public static void stopTask(String step) {
		reportFailure(step);
	}

	public static void resetStage(String step) {
		reportFailure(step);
	}

	public static void reportError(String step) {
		reportFailure(step);
	}
}
