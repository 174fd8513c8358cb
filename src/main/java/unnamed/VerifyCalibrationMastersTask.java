package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/*******************************************************************************
* VerifyCalibrationMastersTask : tells whether the assignment of calibration
* masters to lights (ExecutorHub.frameRecords) still fits the frame table:
* every checked light has its row, and every master of that row is still a
* checked frame.
* done is false while a check runs; the steps that start one wait on it.
*******************************************************************************/
public class VerifyCalibrationMastersTask extends SwingWorker<Boolean, Object> implements PropertyChangeListener {

	public static volatile boolean done = true;

	public VerifyCalibrationMastersTask() {
		done = false;
	}

	/***************************************************************************
	* doInBackground() : true when the masters match, false when they must be
	* matched again
	***************************************************************************/
	@Override
	protected Boolean doInBackground() {
		Object[][] frames = ExecutorHub.frameTable;
		Object[][] records = ExecutorHub.frameRecords;
		for (Object[] row : frames) {
			if (!(boolean) row[0] || !((String) row[1]).startsWith(TalbeVik.frameTypes[0])) continue;
			if (records == null) return false;
			Object[] record = null;
			for (Object[] r : records) if (row[2].equals(r[0])) record = r;
			if (record == null) return false;
			// bias, dark, flat and bad pixel map of the light
			for (int k = 1; k <= 7; k += 2) if (record[k] != null && !isChecked(frames, (File) record[k])) return false;
		}
		return true;
	}

	private static boolean isChecked(Object[][] frames, File file) {
		for (Object[] row : frames) if (file.equals(row[2])) return (boolean) row[0];
		return false;
	}

	/***************************************************************************
	* propertyChange() : the task's own state; done once it has ended
	***************************************************************************/
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == StateValue.DONE) done = true;
	}
}
