package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

/**
 * Step "5) NORMALIZE" (NormalizationPanel starts it): measures, against the reference
 * (ExecutorHub.referenceFile, else the first such light), the location (median), scale
 * (MAD x 1.4826) and background (black level, frame slot 48) of every band of each checked and
 * registered light, loaded calibrated as the integration loads it. It writes the normalisation
 * results ExecutorHub.analysis: [0] one {double[6][bands], File} per light, the rows reference
 * location, reference scale, light location, light scale, reference background, light
 * background as ImageNormalizer2 reads them; [1] per frame-table row {Double SNR, Double
 * location, Double scale, double[] location, double[] scale} (null for the other rows); [2] per
 * row {double[] location, double[] scale}. Column 7 gets the SNR or "normalization failed", and
 * the table rebuild marks the rows " NORM".
 */
class Normalization extends SwingWorker<Object[], Void> {

	private final NormalizationPanel settings;

	Normalization(NormalizationPanel settings) {
		this.settings = settings;
	}

	@Override
	protected Object[] doInBackground() throws Exception {
		// a registration the panel started first (its dialog's cancel ends the wait)
		while (CalibrationFlags.active && !CalibrationFlags.finished) {
			Thread.sleep(100);
			if (isCancelled() || settings.normalizationDialog.isCancelRequested()) return null;
		}
		Object[][] frames = ExecutorHub.frameTable;
		List<Integer> rows = new ArrayList<Integer>();
		int reference = -1;
		for (int r = 0; r < frames.length; r++) {
			if (!(Boolean) frames[r][0] || !ExecutorHub.frameType((String) frames[r][1]).equals(TalbeVik.frameTypes[0])
					|| registration((File) frames[r][2]) == null)
				continue;
			rows.add(r);
			if (frames[r][2] == ExecutorHub.referenceFile || reference < 0 && ExecutorHub.referenceFile == null)
				reference = rows.size() - 1;
		}
		if (rows.isEmpty()) return null;
		if (reference < 0) reference = 0;
		double[][][] levels = new double[rows.size()][][];
		int step = 0;
		for (int k : new int[] { reference, -1 }) {
			for (int i = 0; i < rows.size(); i++) {
				if (k >= 0 ? i != k : i == reference) continue;
				File file = (File) frames[rows.get(i)][2];
				ConsoleWindow.writeLine("5) NORMALIZE: measuring " + file.getName());
				levels[i] = measure(file);
				setProgress(Math.min(95, 90 * ++step / rows.size()));
				if (isCancelled()) return null;
			}
		}
		double[][] ref = levels[reference];
		Object[][] tables = new Object[rows.size()][2];
		Object[][] perRow = new Object[frames.length][1], perRowLevels = new Object[frames.length][2];
		for (int i = 0; i < rows.size(); i++) {
			int r = rows.get(i);
			double[][] l = levels[i];
			if (l == null || ref == null) {
				frames[r][7] = "normalization failed";
				tables[i][1] = frames[r][2];
				continue;
			}
			tables[i][0] = new double[][] { ref[0], ref[1], l[0], l[1], ref[2], l[2] };
			tables[i][1] = frames[r][2];
			double snr = 0, location = 0, scale = 0;
			for (int b = 0; b < l[0].length; b++) {
				snr += (l[0][b] - l[2][b]) / l[1][b] / l[0].length;
				location += l[0][b] / l[0].length;
				scale += l[1][b] / l[0].length;
			}
			perRow[r][0] = new Object[] { snr, location, scale, l[0], l[1] };
			perRowLevels[r][0] = l[0];
			perRowLevels[r][1] = l[1];
			frames[r][7] = "SNR " + TalbeVik.decimalFormat.format(snr);
		}
		return new Object[] { tables, perRow, perRowLevels };
	}

	/** The registration results of a file (the entry of ExecutorHub.details whose row 0 holds it), or null. */
	static Object[][] registration(File file) {
		Object[][][] details = ExecutorHub.details;
		if (details == null) return null;
		for (Object[][] entry : details)
			if (entry != null && entry[0] != null && entry[0][3] == file && Boolean.TRUE.equals(entry[0][4])) return entry;
		return null;
	}

	/** {location, scale, background} per band of the light, loaded calibrated; null when it fails to load. */
	private double[][] measure(File file) throws Exception {
		FrameInput input = lightInput(file, null, 0, null, false, false, 0.0);
		ExecutorHub.executor.submit(input);
		Object[] frame = (Object[]) input.get();
		if (input.hasFailed()) return null;
		LocationScaleEstimator estimator = new LocationScaleEstimator(frame, null, TalbeVik.estimationModes[0],
				TalbeVik.estimatorModes[0], true, 1, 0, 0, false, 0, null, false);
		ExecutorHub.executor.submit(estimator);
		double[][] whole = estimator.get();
		double[] background = new double[whole[0].length];
		java.util.Arrays.fill(background, (Double) frame[48]);
		return new double[][] { whole[0], whole[1], background };
	}

	/**
	 * The loader of a light for steps 5 and 6: calibrated with the masters the calibrate step
	 * assigned to it (ExecutorHub.frameRecords), normalised with entry index of tables[0] in the
	 * mode given (null tables: not normalised), when align is set registered onto the reference
	 * with the main window's resampling settings, and with an overlap (percent) above 0 given the
	 * multi-band blending weights.
	 */
	static FrameInput lightInput(File file, Object[][][] tables, int index, String mode, boolean neutralize, boolean align,
			double overlap) {
		Object[] m = LightFrameCalibrator.findCalibrationMasters(file);
		if (m == null) m = new Object[11];
		String pattern = (String) TalbeVik.bayerPatternComboBox.getSelectedItem();
		String algorithm = (String) TalbeVik.demosaicAlgorithmComboBox.getSelectedItem();
		return new FrameInput(file.getName(), "linearImage", false, file, 1.0, 1.0, 1.0, false, algorithm, pattern,
				TalbeVik.forceBayerCfaCheckBox.isSelected(), false, m[3] != null, (File) m[3], (String) m[4], m[7] != null,
				(File) m[7], (String) m[8], m[1] != null, (File) m[1], (String) m[2], m[5] != null, (File) m[5], (String) m[6],
				false, tables, index, null, TalbeVik.statisticsModes[0], mode, neutralize, false, false,
				(Float) TalbeVik.scaleComboBox.getSelectedItem(), (Double) TalbeVik.dropletSizeComboBox.getSelectedItem(), null, false,
				AppState.targetName, (String) TalbeVik.resamplingFilterComboBox.getSelectedItem(),
				(String) TalbeVik.kernelComboBox.getSelectedItem(), (String) TalbeVik.integrationMethodComboBox.getSelectedItem(),
				"getComposition", align, overlap, TalbeVik.frameTypes[0],
				m[9] != null && (Boolean) m[9], (double[]) m[10], false, TalbeVik.defaultPixelShift,
				TalbeVik.defaultPixelShift, false, 1.0, false, 1.0, false, 1.0);
	}

	@Override
	protected void done() {
		Object[] result = null;
		// the panel closes its dialog on this progress event
		setProgress(100);
		try {
			result = get();
		} catch (Exception e) {
			if (!isCancelled()) ErrorReporter.report(e, "Normalization");
		}
		if (result == null) {
			settings.normalizationDialog.close();
			AppState.reportFailure("5) NORMALIZE");
			return;
		}
		ExecutorHub.analysis = result;
		ConsoleWindow.writeLine("5) NORMALIZE: " + ((Object[][]) result[0]).length + " lights normalized");
		BackgroundTask rebuild = new BackgroundTask(true, null, null, settings.reuseLeastSquaresStarMap, false, false, true, false, null, null);
		rebuild.addPropertyChangeListener(rebuild);
		ExecutorHub.executor.submit(rebuild);
	}
}
