package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

/*******************************************************************************
* ReMatchCalibrationMastersTask : assigns the checked masters to the checked
* lights again (CalibrationDetailsWorker, as the calibrate step does), for
* masters that are all in place: no calibrate task runs when a step starts it.
* done is false while it runs; the steps that start one wait on it.
*******************************************************************************/
public class ReMatchCalibrationMastersTask extends SwingWorker<Boolean, Object> implements PropertyChangeListener {

	public static volatile boolean done = true;

	public ReMatchCalibrationMastersTask() {
		done = false;
	}

	/***************************************************************************
	* doInBackground() : true when the lights have their assignment rows
	***************************************************************************/
	@Override
	protected Boolean doInBackground() throws Exception {
		CalibrationSettings.biasDone = CalibrationSettings.darkDone = CalibrationSettings.darkFlatDone = true;
		CalibrationSettings.flatTaskFinished = CalibrationSettings.badPixelMapDone = true;
		CalibrationDetailsWorker worker = new CalibrationDetailsWorker(new CalibrationSettings());
		worker.addPropertyChangeListener(worker);
		ExecutorHub.executor.submit(worker);
		try {
			while (!worker.isDone() || !CalibrationSettings.running) Thread.sleep(100);
		} catch (InterruptedException e) {
			worker.cancel(true);
			throw e;
		}
		return ExecutorHub.frameRecords != null;
	}

	/***************************************************************************
	* propertyChange() : the task's own state; done once it has ended
	***************************************************************************/
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == StateValue.DONE) done = true;
	}
}
