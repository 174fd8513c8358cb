package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;
import talbeVik.TalbeVik;

/*******************************************************************************
* ImageToolAction : the image tools of the "7) TOOLS" tab. Each runs on the
* image set shown in the preview and shows its result there: background
* neutralisation (BackgroundNeutralizer; with values in the background field
* it calibrates to those instead of measuring), star colour calibration
* (StarColorCalibrator) and channel alignment (ChannelAligner).
*******************************************************************************/
public class ImageToolAction implements ActionListener {

	/***************************************************************************
	* actionPerformed() : starts the tool of the command on the shown image set
	***************************************************************************/
	@Override
	public void actionPerformed(ActionEvent e) {
		if (ImageProcessor.current == null) {
			ConsoleWindow.writeLine("TOOLS: no image in the preview");
			return;
		}
		Object[] frame = ImageProcessor.current.frame;
		SwingWorker<?, ?> tool;
		if (e.getActionCommand().equals("neutralize background")) {
			String values = TalbeVik.backgroundValuesField.getText().trim();
			if (values.isEmpty()) {
				tool = new BackgroundNeutralizer(frame);
			} else {
				String[] v = values.split("\\s+");
				double[] background;
				try {
					background = new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]) };
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException notThreeNumbers) {
					ConsoleWindow.writeLine("TOOLS: the background values field needs three numbers");
					return;
				}
				tool = new BackgroundNeutralizer(frame, background);
			}
		} else if (e.getActionCommand().equals("calibrate star colors")) {
			tool = new StarColorCalibrator(frame);
		} else {
			tool = new ChannelAligner(frame, ExecutorHub.stackMode, "preview image", 0);
		}
		tool.addPropertyChangeListener(ev -> {
			if (ev.getNewValue() == SwingWorker.StateValue.DONE && !tool.isCancelled()) {
				try {
					Object[] result = (Object[]) tool.get();
					if (result != null) ImageProcessor.show(result);
				} catch (Exception ex) {
					ErrorReporter.report(ex, e.getActionCommand());
				}
			}
		});
		ExecutorHub.backgroundExecutor.submit(tool);
	}
}
