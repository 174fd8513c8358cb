/*
 * Integrates the checked lights when the step-6 button is pressed. actionPerformed first decides
 * whether registration must run. If it must, it clicks the register button and waits on an
 * executor thread, then calls integrate on the event thread. integrate reads the main window's
 * settings and builds one FrameInput and one weight per light. It submits IntegrationWorker2 to
 * the stacking executor and finish to the general executor. finish polls the worker, then saves
 * the stack and any maps through GeneralImageSaver and reloads them with BackgroundTask. map reads
 * IntegrationWorker2's static size, colour space and map files, so it must run only after the
 * worker has ended.
 */
package unnamed;

import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

/**
 * Step "6) INTEGRATE", the listener of its button: integrates the lights LightsToStackWorker
 * marked " INTEGRATE" (without marks, the checked lights) with the main window's integration
 * mode, rejection filter and kappas, frame weights, local normalisation correction, multi-band
 * blending and maps. Each light loads through FrameInput calibrated, normalised with the step-5
 * results and registered onto the reference; the stack is saved as FITS in the working directory
 * and loaded back into the table, with its rejection map when "create rejection maps" is set and
 * its weight and normalisation maps when asked.
 */
public class IntegrationSettings implements ActionListener {

	public void actionPerformed(ActionEvent e) {
		Object[][] frames = ExecutorHub.frameTable;
		if (frames == null) return;
		// align is false only while the composition combo shows registrationModes[2]. When align
		// is false, no light is loaded with registration.
		boolean align = !TalbeVik.registrationModes[2].equals(TalbeVik.compositionComboBox.getSelectedItem());
		// with a composition, a checked light without registration: the registration runs first
		// (the button enabled just around the click) and the lights are picked once it has ended
		if (align && Arrays.stream(frames)
				.anyMatch(row -> (Boolean) row[0] && ExecutorHub.frameType((String) row[1]).equals(TalbeVik.frameTypes[0]) && !((String) row[1]).contains(" REG"))) {
			// The flags are reset so that the poll below waits for this registration and not an
			// earlier one. The button is enabled only for the click, because a disabled button
			// ignores doClick.
			CalibrationFlags.active = true;
			CalibrationFlags.finished = false;
			TalbeVik.registerButton.setEnabled(true);
			TalbeVik.registerButton.doClick();
			TalbeVik.registerButton.setEnabled(false);
			ExecutorHub.executor.submit(() -> {
				while (!(CalibrationFlags.finished && FrameQueue.finished && FrameQueue.pendingCount() == 0)) Thread.sleep(100);
				SwingUtilities.invokeLater(() -> integrate(align));
				return null;
			});
			return;
		}
		integrate(align);
	}

	private static void integrate(boolean align) {
		Object[][] frames = ExecutorHub.frameTable;
		List<Integer> rows = new ArrayList<Integer>();
		Object[][] marked = ExecutorHub.integrationTable;
		for (int r = 0; r < frames.length; r++) {
			// Only checked rows of light type count. The marks are used only when the integration
			// table has as many rows as the frame table and at least one row is marked. For
			// example, 10 checked lights with 3 marked give 3 rows, and with none marked give 10.
			if (!Boolean.TRUE.equals(frames[r][0]) || !ExecutorHub.frameType((String) frames[r][1]).equals(TalbeVik.frameTypes[0])) continue;
			if (marked == null || marked.length != frames.length || !anyMarked(marked) || ((String) marked[r][10]).contains(" INTEGRATE"))
				rows.add(r);
		}
		if (rows.isEmpty()) {
			JOptionPane.showMessageDialog(TalbeVik.mainFrame, "No lights to integrate");
			return;
		}
		String mode = (String) TalbeVik.integrationModeComboBox.getSelectedItem();
		// integrationModes[3] chooses by count: 5 lights give integrationModes[1], and 8 or more
		// give integrationModes[0].
		if (mode.equals(TalbeVik.integrationModes[3])) mode = TalbeVik.integrationModes[rows.size() < 8 ? 1 : 0];
		String rejection = (String) TalbeVik.rejectionFilterComboBox.getSelectedItem();
		// Text in a kappa field that is not a number throws here, before any dialog opens or any
		// control changes.
		float kappaLow = Float.parseFloat(TalbeVik.kappaLowField.getText().trim());
		float kappaHigh = Float.parseFloat(TalbeVik.kappaHighField.getText().trim());
		String weighting = (String) TalbeVik.integrationWeightComboBox.getSelectedItem();
		String normalization = (String) TalbeVik.normalizationModeComboBox.getSelectedItem();
		boolean neutralize = TalbeVik.backgroundNeutralizationCheckBox.isSelected();
		// An overlap of 0 turns multi-band blending off.
		double overlap = TalbeVik.mbbCheckBox.isSelected() ? (Double) TalbeVik.mbbOverlapComboBox.getSelectedItem() : 0.0;
		Object[][] tables = ExecutorHub.analysis == null ? null : (Object[][]) ExecutorHub.analysis[0];
		boolean controlsFlag = AppState.updateControls(false, false, false, true, true);
		ProgressDialog console = new ProgressDialog(TalbeVik.mainFrame, "6) INTEGRATE", "6) INTEGRATE: integrating lights...", true, true,
				TalbeVik.appIcon);
		ConsoleLog.use(console);
		AppState.setCurrentStep("6) INTEGRATE");

		FrameInput[] inputs = new FrameInput[rows.size()];
		double[] weights = new double[rows.size()];
		// The reference defaults to the first light when the reference file is not among the rows.
		int reference = 0;
		for (int i = 0; i < inputs.length; i++) {
			int r = rows.get(i);
			File file = (File) frames[r][2];
			// Files are matched by identity (==), so only the same File object that the table
			// holds counts.
			if (file == ExecutorHub.referenceFile) reference = i;
			int entry = -1;
			// entry is the last analysis row for this file that has a result in slot 0. When entry
			// is -1, the light gets no normalisation tables and index 0.
			for (int t = 0; tables != null && t < tables.length; t++) if (tables[t][1] == file && tables[t][0] != null) entry = t;
			inputs[i] = Normalization.lightInput(file, entry < 0 ? null : new Object[][][] { tables }, Math.max(entry, 0), normalization,
					neutralize, align && Normalization.registration(file) != null, overlap);
			weights[i] = weight(weighting, r);
		}
		short[] frameWeights = null;
		// the multi-band blending weights count only with frame weights
		if (!weighting.equals(TalbeVik.integrationWeightModes[0]) || overlap > 0) {
			// Frame weights are scaled to 1..100 of the largest. Weights 2.0, 1.0 and 0.004 give
			// 100, 50 and 1. If every weight is 0, each becomes 1, because Math.round of NaN is 0.
			double max = 0;
			for (double w : weights) max = Math.max(max, w);
			frameWeights = new short[weights.length];
			for (int i = 0; i < weights.length; i++) frameWeights[i] = (short) Math.max(1, Math.round(100 * weights[i] / max));
		}
		// With 12 subs and kappas 2 and 3, the name reads "Integration-12subs-<noise
		// label>_2.0_3.0-<gain label>". The labels are taken at the rejection index and the mode
		// index.
		String name = "Integration-" + inputs.length + "subs-" + TalbeVik.noiseLabels[TalbeVik.rejectionFilterComboBox.getSelectedIndex()]
				+ "_" + kappaLow + "_" + kappaHigh + "-" + TalbeVik.gainLabels[java.util.Arrays.asList(TalbeVik.integrationModes).indexOf(mode)];
		IntegrationWorker2 worker = new IntegrationWorker2(inputs, false, null, mode, true, kappaLow, kappaHigh, false, "none",
				TalbeVik.frameTypes[0], rejection, weighting, frameWeights, false, TalbeVik.rejectionMapBox.isSelected(),
				TalbeVik.weightMapBox.isSelected(), TalbeVik.normalizationMapBox.isSelected(), TalbeVik.lncCheckBox.isSelected(), reference,
				(String) TalbeVik.lncDegreeComboBox.getSelectedItem(), 3, "", false, (Object[][]) null, false, (Object[][]) null, 0.0);
		worker.addPropertyChangeListener(worker);
		ExecutorHub.stackingExecutor.submit(worker);
		// The worker listens to its own events. finish waits for it on another executor, so this
		// method returns at once.
		ExecutorHub.executor.submit(() -> finish(worker, console, name, controlsFlag));
	}

	private static boolean anyMarked(Object[][] table) {
		for (Object[] row : table) if (((String) row[10]).contains(" INTEGRATE")) return true;
		return false;
	}

	/** The weight of a frame-table row: 1, its quality (registration, else star analysis) or its SNR (step 5). */
	private static double weight(String weighting, int r) {
		// The SNR weight comes from analysis[1][r][0]. When that entry is missing, the code falls
		// through to 1.0, because the quality branch needs the other mode.
		if (weighting.equals(TalbeVik.integrationWeightModes[2]) && ExecutorHub.analysis != null) {
			Object[] entry = (Object[]) ((Object[][]) ExecutorHub.analysis[1])[r][0];
			if (entry != null) return (Double) entry[0];
		}
		if (weighting.equals(TalbeVik.integrationWeightModes[1])) {
			// The registration quality at details[r][0][12] is preferred, and the star-analysis
			// value is the fallback. Only a Double or a Float respectively is accepted.
			if (ExecutorHub.details != null && ExecutorHub.details[r][0][12] instanceof Double) return (Double) ExecutorHub.details[r][0][12];
			if (ExecutorHub.starData != null && ExecutorHub.starData[r][1] instanceof Float) return (Float) ExecutorHub.starData[r][1];
		}
		return 1.0;
	}

	/** Gives the go-ahead once the worker knows the frame size, then saves the stack and loads it back. */
	private static void finish(IntegrationWorker2 worker, ProgressDialog console, String name, boolean controlsFlag) {
		try {
			while (!worker.isDone()) {
				if (worker.completed && !worker.aborted) worker.aborted = true;
				console.updateProgress(worker.getProgress());
				// A stop request cancels the worker with interruption, so worker.get() below
				// throws CancellationException.
				if (console.isStopRequested()) worker.cancel(true);
				Thread.sleep(100);
			}
			Object[] result = (Object[]) worker.get();
			// A null result is handled like a cancel: the failure is recorded without an error
			// report.
			if (result == null) throw new java.util.concurrent.CancellationException();
			ConsoleWindow.writeLine("6) INTEGRATE: saving " + name);
			List<Object[]> files = new ArrayList<Object[]>();
			files.add(new Object[] { save(result, name, TalbeVik.frameTypes[15]), TalbeVik.frameTypes[15] });
			if (TalbeVik.rejectionMapBox.isSelected()) {
				// The result array is reused. Slot 1 is replaced by each map after the stack has
				// been saved, so the earlier files keep their own image.
				result[1] = RejectionMapBuilder.build();
				files.add(new Object[] { save(result, name + "-rm", TalbeVik.frameTypes[13]), TalbeVik.frameTypes[13] });
			}
			if (TalbeVik.weightMapBox.isSelected()) {
				result[1] = map(IntegrationWorker2.weightMapFile, DataBuffer.TYPE_BYTE);
				files.add(new Object[] { save(result, name + "-wm", TalbeVik.frameTypes[4]), TalbeVik.frameTypes[4] });
			}
			if (TalbeVik.normalizationMapBox.isSelected()) {
				result[1] = map(IntegrationWorker2.normalizationMapFile, DataBuffer.TYPE_FLOAT);
				files.add(new Object[] { save(result, name + "-nm", TalbeVik.frameTypes[4]), TalbeVik.frameTypes[4] });
			}
			for (int i = 0; i < files.size(); i++)
				load((File) files.get(i)[0], (String) files.get(i)[1], i == files.size() - 1 && controlsFlag);
			console.close();
		} catch (Exception e) {
			if (!(e instanceof java.util.concurrent.CancellationException)) ErrorReporter.report(e, "Integrator");
			AppState.reportFailure("6) INTEGRATE");
		}
	}

	/** The weight (bytes) or normalisation (floats) map of the last integration, bands interleaved, as an image. */
	private static BufferedImage map(FileMapper file, int dataType) {
		// The sample count is pixelCount, and setPixels reads width × height × bands of them in
		// interleaved order. The weight map is read as bytes widened to floats and stored back
		// into a byte raster.
		float[] samples = new float[IntegrationWorker2.pixelCount];
		if (dataType == DataBuffer.TYPE_BYTE) file.readBytesAsFloats(0, samples.length, 0, samples);
		else file.readFloats(0, samples.length, 0, samples);
		ComponentColorModel model = new ComponentColorModel(IntegrationWorker2.colorSpace, false, false, Transparency.OPAQUE, dataType);
		WritableRaster raster = model.createCompatibleWritableRaster(IntegrationWorker2.imageWidth, IntegrationWorker2.height);
		raster.setPixels(0, 0, raster.getWidth(), raster.getHeight(), samples);
		return new BufferedImage(model, raster, false, null);
	}

	private static File save(Object[] frame, String name, String type) throws Exception {
		GeneralImageSaver saver = new GeneralImageSaver("FITS", 0, null, null, name, false, frame, type, "no", "", null, 0.0, "", 0.0,
				null, null, null, null, null, (double[][]) null, false, true, (Object[][]) null, (Object[][]) null, null, null,
				(double[][]) null, null, null, null);
		saver.addPropertyChangeListener(saver);
		ExecutorHub.saverPool.submit(saver);
		// get blocks this thread until the FITS file is written. A failing save throws here and
		// ends finish in the catch.
		File file = (File) saver.get();
		saver.release();
		return file;
	}

	private static void load(File file, String type, boolean controlsFlag) {
		BackgroundTask task = new BackgroundTask(false, new File[] { file }, type, controlsFlag, false, false, false, false, null, null);
		task.addPropertyChangeListener(task);
		AppState.frameLoaderExecutor.submit(task);
	}
}
