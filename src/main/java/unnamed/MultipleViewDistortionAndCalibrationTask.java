package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import talbeVik.ConsoleWindow;

/*******************************************************************************
* MultipleViewDistortionAndCalibrationTask : distortion correction of step
* "4) REGISTER". Fits the camera, two radial distortion terms and the rotation
* of every registered frame at once over all registered frame pairs
* (CalibrationWorker), starting from the cameras, rotations and distortion rows
* handed in (null: focal length given, frame centre, no rotation/distortion).
* get() gives per frame row: [0] camera matrices, [1] distortion rows of 20
* slots (0-1 centre, 2-8 terms of r^0..r^6, 9 normalising radius, 10 frame),
* [2] homographies onto the reference (K_ref * R * K^-1, undistorted pixels),
* [3] RMS in pixels (-1.0: too few stars for a fit), [4] point pairs,
* [5] rotations onto the reference; null when cancelled.
* The model is fixed, so the projection setting, the distortion and
* calibration terms, the mode and the start homographies choose nothing here.
*******************************************************************************/
public class MultipleViewDistortionAndCalibrationTask extends SwingWorker<Object, Object> {

	private int[][] pairs;
	private Object[][] frameFlags;
	private Object[][][][] framePairsA;
	private int ref, rowCount;
	private double focal;
	private double[][][] initialK, initialR;
	private double[][] initialDist;

	/***************************************************************************
	* pairs: rows {frame a, frame b, matched stars}; framePairsA[a][b][0] holds
	* b's stars at [0] and a's at [1]; frameFlags[i][4], [5] frame width, height
	***************************************************************************/
	public MultipleViewDistortionAndCalibrationTask(boolean projectionSettings, int[][] pairs, Object[][] frameTable, Object[][] frameFlags,
			Object[][][][] framePairsA, int ref, Object distortionTerms, Object calibrationTerms, String registrationMode,
			double[][][] initialHomographies, double focal, double[][][] initialK, double[][][] initialR, double[][] initialDist) {
		this.pairs = pairs;
		this.frameFlags = frameFlags;
		this.framePairsA = framePairsA;
		this.ref = ref;
		this.rowCount = frameTable.length;
		this.focal = focal;
		this.initialK = initialK;
		this.initialR = initialR;
		this.initialDist = initialDist;
	}

	@Override
	protected Object doInBackground() throws Exception {
		// observation rows as CalibrationWorker reads them: [0] frame b, [1] frame a, their sizes, b's and a's stars
		List<Object[]> rows = new ArrayList<Object[]>();
		// the frames named in the rows (their centres start the cameras when there is no fit)
		double[][] centres = new double[rowCount][];
		for (int[] p : pairs) {
			if (p[2] > 0) {
				Object[] record = framePairsA[p[0]][p[1]][0];
				rows.add(new Object[] { p[1], p[0], frameFlags[p[1]][4], frameFlags[p[1]][5], frameFlags[p[0]][4], frameFlags[p[0]][5],
						record[0], record[1] });
				centres[p[0]] = GeometryUtils.pixelPoint((Integer) frameFlags[p[0]][4], (Integer) frameFlags[p[0]][5]);
				centres[p[1]] = GeometryUtils.pixelPoint((Integer) frameFlags[p[1]][4], (Integer) frameFlags[p[1]][5]);
			}
		}
		// no focal length set: the reference width (as mosaic registration does)
		double focalLength = (focal > 0.0) ? focal : (Integer) frameFlags[ref][4];
		CalibrationWorker solver = new CalibrationWorker(rows.toArray(new Object[0][]), ref, focalLength, initialK, initialR, initialDist);
		ExecutorHub.calibrationPool.submit(solver);
		while (!solver.isDone()) {
			Thread.sleep(50);
			if (isCancelled()) {
				solver.cancel(true);
				return null;
			}
		}
		Object[] fit = (Object[]) solver.get();
		if (fit == null) {
			return null;
		}
		double[][] fitDist = (double[][]) fit[0];
		double[][][] fitK = (double[][][]) fit[1];
		double[][][] fitR = (double[][][]) fit[2];

		double[][][] cameras = new double[rowCount][][];
		double[][] distortion = new double[rowCount][];
		double[][][] homographies = new double[rowCount][][];
		double[][][] rotations = new double[rowCount][][];
		for (int i = 0; i < rowCount; i++) {
			distortion[i] = new double[20];
			System.arraycopy((i < fitDist.length) ? fitDist[i] : PointTransformer.defaults, 0, distortion[i], 0, 11);
			if (fitK == null) {
				// too few stars: the start cameras, or the focal length at the frame centre
				cameras[i] = initialK[i];
				if (cameras[i] == null && centres[i] != null) {
					cameras[i] = new double[][] { { focalLength, 0.0, centres[i][0] }, { 0.0, focalLength, centres[i][1] }, { 0.0, 0.0, 1.0 } };
				}
				rotations[i] = initialR[i];
			} else if (i < fitK.length) {
				cameras[i] = fitK[i];
				rotations[i] = fitR[i];
			}
		}
		if (rotations[ref] == null) {
			rotations[ref] = DoubleArrays.identity(3);
		}
		for (int i = 0; i < rowCount; i++) {
			if (cameras[i] != null && rotations[i] != null && cameras[ref] != null) {
				double[][] inverse = DoubleArrays.invert(cameras[i]);
				if (inverse != null) {
					homographies[i] = DoubleArrays.multiply(cameras[ref], DoubleArrays.multiply(rotations[i], inverse, null, false, false, false),
							null, false, false, false);
				}
			}
		}
		double rms = (fitK == null) ? -1.0 : (Double) fit[3];
		ConsoleWindow.writeLine("Multiple View distortion correction: " + rows.size() + " frame pairs, " + fit[4] + " stars, RMS "
				+ ((fitK == null) ? "-" : talbeVik.TalbeVik.numberFormat.format(rms)) + " px");
		return new Object[] { cameras, distortion, homographies, rms, fit[4], rotations };
	}
}
