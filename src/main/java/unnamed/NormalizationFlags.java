package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import talbeVik.TalbeVik;

/**
 * Settings and state of step "3) ANALYSE STARS" (StarAnalysisWorker); registration waits on
 * ready and stops on cancelled (the step ended without results); failed tells that some frames
 * had no stars. An instance is the listener of the "3) ANALYSE STARS" button.
 */
public class NormalizationFlags implements ActionListener, PropertyChangeListener {

	public static volatile boolean ready, failed, cancelled, active, finished;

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

	private StarAnalysisWorker worker;

	/***************************************************************************
	* actionPerformed() : the "3) ANALYSE STARS" button: copies the step's
	* settings from the main window, opens the step's console and starts the
	* star analysis of the checked lights
	***************************************************************************/
	@Override
	public void actionPerformed(ActionEvent e) {
		if (!"3) ANALYSE STARS".equals(e.getActionCommand()) || AppState.frameTable == null) return;
		ready = false;
		failed = false;
		cancelled = false;
		int lights = 0;
		for (Object[] row : AppState.frameTable)
			if ((boolean) row[0] && ((String) row[1]).contains(TalbeVik.imageTags[0])) lights++;
		AppState.stepCount = lights;
		AppState.setCurrentStep("3) ANALYSE STARS");
		AppState.clearStatus();
		pedestalCurve = (String) TalbeVik.demosaicAlgorithmComboBox.getSelectedItem();
		lastReference = (String) TalbeVik.bayerPatternComboBox.getSelectedItem();
		dimensions = TalbeVik.forceBayerCfaCheckBox.isSelected();
		subpathSetting = TalbeVik.statisticsModes[0];
		analysisOptions = TalbeVik.checkBoxEnable.isSelected();
		try {
			report = Integer.parseInt(TalbeVik.enableTarget.getText().trim());
		} catch (NumberFormatException ex) {
			// keeps the previous star target
		}
		running = true;
		console = new ProgressDialog(TalbeVik.mainFrame, "3) ANALYSE STARS", "3) ANALYSE STARS: analysing stars...", true, true,
				TalbeVik.appIcon);
		ConsoleLog.use(console);
		fitsOutput = AppState.updateControls(false, false, false, true, true);
		worker = new StarAnalysisWorker(this);
		worker.addPropertyChangeListener(this);
		AppState.executor.submit(worker);
	}

	/***************************************************************************
	* propertyChange() : the analysis' progress on the step's console, whose
	* cancel button cancels it
	***************************************************************************/
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (!"progress".equals(evt.getPropertyName()) || console == null) return;
		console.updateProgress((Integer) evt.getNewValue());
		if (console.isCancelRequested()) worker.cancel(true);
	}
}
