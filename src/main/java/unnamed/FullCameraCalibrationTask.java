package unnamed;

/*******************************************************************************
* FullCameraCalibrationTask : the multi-view camera calibration that mosaic
* registration starts (RegistrationTask), over the rows it selects: one camera,
* two radial distortion terms and one rotation per frame, every frame starting
* from the focal length given, the frame centre and no rotation.
* get() gives CalibrationWorker's result: [0] distortion rows, [1] cameras,
* [2] rotations, [3] RMS in pixels, [4] number of point pairs.
*******************************************************************************/
public class FullCameraCalibrationTask extends CalibrationWorker {

	/***************************************************************************
	* notSameCamera: every frame has a camera of its own, the one model
	* CalibrationWorker fits
	***************************************************************************/
	public FullCameraCalibrationTask(Object[][] obs, int refGroup, double focal, boolean notSameCamera) {
		super(obs, refGroup, focal, new double[rowCount(obs, refGroup)][][], new double[rowCount(obs, refGroup)][][],
				new double[rowCount(obs, refGroup)][]);
	}

	/***************************************************************************
	* rowCount() : highest frame id in the rows (or the reference) + 1
	***************************************************************************/
	private static int rowCount(Object[][] obs, int refGroup) {
		int highest = refGroup;
		for (Object[] o : obs) {
			highest = Math.max(highest, Math.max((Integer) o[0], (Integer) o[1]));
		}
		return highest + 1;
	}
}
