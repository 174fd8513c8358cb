package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import talbeVik.TalbeVik;

/**
 * Settings and state of step "4) REGISTER" (RegistrationTask): the listener of the register
 * button.
 */
public class CalibrationFlags implements ActionListener {

	public static volatile boolean active, finished, failureShown, detectionHint;
	// the state of the last registration
	public static Object savedState;

	public volatile boolean cancelRequested;
	public ProgressDialog console;
	public String registrationMode, modelType;
	// pattern recognition: rotated frames, flipped frames (also the multiple view distortion
	// correction), every triangle match (also the fixed distortion row and camera below)
	public boolean projectionSettings, distortionCorrection, simpleDistortion, useCalibration;
	public double[] distortionParams;
	public double[][] distortionMatrix;
	// pattern recognition: descriptor type, side ratio tolerance, scale stop level, closest stars
	public String starSampling;
	public Float threshold;
	public int matchTolerance, filterName;
	// 0 = from the first frame's width
	public double mosaicScale;
	public Object distortionTerms, calibrationTerms;
	// the table rebuild after the registration
	public boolean target;
	// released when the results are in the rows: the step's console
	public ProgressDialog cache;
	public Object currentState;

	/***************************************************************************
	* actionPerformed() : reads the register controls and starts the
	* registration of the analysed lights, after the star analysis when a
	* checked light has none
	***************************************************************************/
	public void actionPerformed(ActionEvent e) {
		active = true;
		finished = false;
		// a checked light without star analysis: the analysis runs first (the button enabled just
		// around the click) and the registration starts once it is ready
		if (AppState.frameTable != null && Arrays.stream(AppState.frameTable).anyMatch(row -> (Boolean) row[0]
				&& ((String) row[1]).contains(TalbeVik.frameTypes[0]) && !((String) row[1]).contains(" STAR"))) {
			TalbeVik.analyseStarsButton.setEnabled(true);
			TalbeVik.analyseStarsButton.doClick();
			TalbeVik.analyseStarsButton.setEnabled(false);
			ExecutorHub.executor.submit(() -> {
				while (!NormalizationFlags.ready) Thread.sleep(100);
				SwingUtilities.invokeLater(this::register);
				return null;
			});
			return;
		}
		register();
	}

	private void register() {
		failureShown = detectionHint = false;
		cancelRequested = false;
		registrationMode = (String) TalbeVik.registrationModeBox.getSelectedItem();
		modelType = (String) TalbeVik.registrationModelBox.getSelectedItem();
		// the calibrated projective model takes its cameras from the multiple view calibration
		distortionCorrection = TalbeVik.distortionCorrectionBox.isSelected() || modelType.equals(TalbeVik.modelTypes[1]);
		projectionSettings = true;
		starSampling = "triangles";
		threshold = 0.01f;
		matchTolerance = 1;
		filterName = 8;
		mosaicScale = 0;
		console = cache = new ProgressDialog(TalbeVik.mainFrame, "4) REGISTER", "4) REGISTER: registering the lights...",
				true, true, TalbeVik.appIcon);
		ConsoleLog.use(console);
		AppState.setCurrentStep("4) REGISTER");
		target = AppState.updateControls(false, false, false, true, false);
		new RegistrationTask(this).execute();
	}
}
