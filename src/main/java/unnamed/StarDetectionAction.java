package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

/***************************************************************************
* StarDetectionAction : the "detect stars in selected frame" button of step 3. Loads the frame
* selected in the frame table through FrameInput (a CFA frame debayered with the demosaic combo
* box's algorithm) and runs StarDetectionWorker on it, with the step's star target when "limit"
* is on.
***************************************************************************/
public class StarDetectionAction implements ActionListener
{
	@Override
	public void actionPerformed(ActionEvent e)
	{
		int row = ExecutorHub.table.getSelectedRow();
		if (ExecutorHub.frameTable == null || row < 0) return;
		File file = (File) ExecutorHub.frameTable[ExecutorHub.table.convertRowIndexToModel(row)][2];
		boolean limit = TalbeVik.checkBoxEnable.isSelected();
		int target = Integer.parseInt(TalbeVik.enableTarget.getText().trim());
		String demosaic = (String) TalbeVik.demosaicAlgorithmComboBox.getSelectedItem();
		String pattern = (String) TalbeVik.bayerPatternComboBox.getSelectedItem();
		BusyIndicator.setBusy(true);
		ExecutorHub.workerPool.submit(() -> {
			FrameInput loader = new FrameInput(file.getName(), "rawLinearImage", false, file, 1, 1, 1, false, demosaic, pattern,
					false, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null,
					null, null, false, false, false, 1, 1, null, false, ExecutorHub.workingDir, null, null, null, "getComposition",
					false, 0, TalbeVik.frameTypes[0], false, null, false, null, null, false, 1, false, 1, false, 1);
			loader.run();
			Object[] frame = (Object[]) loader.get();
			if (loader.hasFailed()) {
				ConsoleWindow.writeLine("3) ANALYSE STARS: " + file.getName() + ": the frame could not be loaded");
				BusyIndicator.setBusy(false);
				return null;
			}
			StarDetectionWorker worker = new StarDetectionWorker(frame, false, file.getName(), limit, target, 0);
			worker.addPropertyChangeListener(worker);
			ExecutorHub.workerPool.submit(worker);
			return null;
		});
	}
}
