/*
 * Fits, per group, the focal lengths, principal point, two radial distortion terms and three
 * rotation angles relative to a reference group, so that matched point pairs map from one frame
 * onto the other. doInBackground2 turns rows so the reference sits in column [1], scales all
 * points by one factor, seeds one parameter block per slot, then repeats residuals, a
 * central-difference Jacobian and a dogleg trust-region step until progress stalls. computeCost
 * and computeRmsError score a whole parameter vector with the same model. The Object[5] result
 * holds per-id distortion rows, camera and rotation matrices, pixel RMS and pair count, or null
 * after a cancel.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsoleWindow;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Calibrates several image groups that may each have their own camera. All input arrives through
 * the constructor. The work checks isCancelled between tiles and points and returns null as soon
 * as it is set. Raw SwingWorker, so the result type is Object and callers of get() must cast.
 */
public class CalibrationWorker extends SwingWorker {

	/**
	 * Once doInBackground2 starts, this field holds the reoriented copy of the rows, and done()
	 * sets it to null. Column [6] belongs with the frame in [0] and the sizes in [2], [3]. Column
	 * [7] belongs with the frame in [1] and the sizes in [4], [5]; the row swap keeps this
	 * pairing. Both point arrays of a row are walked with the length of [6], so they must hold the
	 * same number of pairs. Columns [0] to [5] must be Integer objects, because every read casts
	 * them.
	 */
	private Object[][] obs;				//each row: [0], [1] group indices, [2]..[5] image dimensions, [6], [7] matched point coordinates
	/**
	 * Group id in the same numbering as columns [0] and [1] and as the first index of m, r and
	 * dist. It is compared with raw ids when rows are turned and when start values are set. The
	 * solver itself works with the slot number refIndex. The rotation of this group is not
	 * estimated: its matrix from r is handed back unchanged.
	 */
	private int refGroup;
	/**
	 * Read only for groups whose entry in m is null. It seeds both fx and fy of such a group after
	 * it is multiplied by the normalization scale; for example, 3000 px times 0.0005 gives 1.5.
	 */
	private double focal;					//focal length in pixels
	/**
	 * Indexed by group id, and any entry may be null. Only [0][0], [1][1], [0][2] and [1][2] are
	 * read, as start values. For ids that take part in no row, the entry is returned as is, so the
	 * result can hold the caller's own matrix objects or null.
	 */
	private double[][][] m;					//array with a 3x3 camera matrix for each group
	/**
	 * Indexed by group id. A null entry for a fitted group starts the solver from zero angles and
	 * prints a console warning. The reference group's matrix, and the matrices of ids in no row,
	 * go into the result unchanged as the same objects.
	 */
	private double[][][] r;					//array with a rotation matrix for each group
	/**
	 * Indexed by group id. A non-null row must have at least 7 entries: [4] and [6] seed the two
	 * radial terms. The result rows write the fitted terms back at the same positions, 4 and 6, so
	 * a result row can be passed in again as dist.
	 */
	private double[][] dist;					//array with distortion constants for each group

	/**
	 * Only stores the references; no array is copied and nothing is computed here. The arrays are
	 * read later, on the background thread that execute starts, so the solver sees their contents
	 * at that time.
	 */
	public CalibrationWorker(Object[][] obs, int refGroup, double focal, double[][][] m, double[][][] r, double[][] dist)
	{
		this.obs = obs;
		this.refGroup = refGroup;
		this.focal = focal;
		this.m = m;
		this.r = r;
		this.dist = dist;
	}

	/**
	 * Runs the whole fit and returns Object[5] = {double[][] distortion rows, double[][][] camera
	 * matrices, double[][][] rotation matrices, Double final RMS, Integer pair count}, each
	 * indexed by group id from 0 to arraySize. Returns null if a cancel is seen at any check, or
	 * if an id that maps to a slot appears in no row. If there are too few pairs, it returns the
	 * same layout filled with defaults and an RMS of 99999.0.
	 */
	protected Object[] doInBackground2()
	{
		ConsoleWindow.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: starting");
		// Rows with the reference in column [0] are turned round first (frames, sizes and stars),
		// so that the reference is always the second frame of a row.
		Object[][] rows = new Object[obs.length][];
		for (int ii = 0; ii < obs.length; ii++) {
			Object[] o = obs[ii];
			// Example with refGroup 0: the row {0, 2, w0, h0, w2, h2, P0, P2} becomes {2, 0, w2,
			// h2, w0, h0, P2, P0}. Ids, sizes and points move together, so each size and point
			// column stays with its frame. A row that does not start with the reference keeps its
			// original array object.
			rows[ii] = (((Integer) o[0]).intValue() == refGroup) ? new Object[] { o[1], o[0], o[4], o[5], o[2], o[3], o[7], o[6] } : o;
		}
		// From here on, this field and every helper call see the turned rows. The caller's outer
		// array is not changed, but unswapped entries are still the caller's own row arrays.
		obs = rows;
		// The result is read as follows. [0] is an int[] that maps each group id to its slot plus
		// one, with 0 treated as taking no part. [1] is the number of slots. [2] is the highest
		// id, so the output arrays get arraySize + 1 entries. [3] is the slot of the reference
		// group. Every param index in this method has the form slot * 9 + k, with k from 0 to 8.
		Object[] indexArray = StarRegistration.remapStarIndices(obs, refGroup);
		int[] indexes = (int[]) indexArray[0];
		int groups = (Integer) indexArray[1];										//number of groups
		// Output loops run over ids 0 to arraySize and read indexes at each of them, so indexes
		// must cover that whole range.
		int arraySize = (Integer) indexArray[2];
		int refIndex = (Integer) indexArray[3];										//reference group

		//get number of points
		int pointCount = 0;
		// Counts pairs from column [6] only. Each pair later fills two residual rows, x and y, so
		// the residual vector and the Jacobian have 2 * pointCount rows.
		for (int ii = 0; ii < obs.length; ii++) {
			pointCount += ((double[][]) obs[ii][6]).length;
		}

		// Each slot gets 9 entries (fx, fy, cx, cy, k1, k2 and three angles), except the reference
		// slot, which has no angles. For example, 3 slots give 2 * 9 + 6 = 24. The angles of slot
		// s sit at s * 9 + 6 to 8, so this packing fits only when refIndex is the last slot,
		// groups - 1. The undo step after the loop assumes the same.
		int unknowns = (groups - 1) * 9 + 6;		//number of unknowns

		// Compares the number of pairs, not residual rows, with the unknown count. With 24
		// unknowns, at least 25 pairs over all rows are needed; otherwise the method skips to the
		// default result at its end.
		if (pointCount > unknowns) {
			double[][] param = new double[unknowns][1];		//parameter vector

			// eps is the size the data should have after normalization. It also sets the fallback
			// finite-difference step, stepFactor / eps, used when a parameter is exactly zero.
			double eps = 1.0;
			// If scaleOf returned 2000, scale would be 0.0005 and a point at (1000, 500) would
			// become (0.5, 0.25). All fitting happens in these units. The console RMS and the
			// final parameters are divided by scale to get back to pixels.
			double scale = eps / GeometryUtils.scaleOf(obs);

			//normalize points of a-points
			double[][] tA = new double[3][3];
			// A pure scaling about the image origin, with no shift. A principal point therefore
			// scales by the same factor as the points, which is why cx and cy start below as scale
			// times their pixel values.
			tA[0][0] = scale;
			tA[1][1] = scale;
			tA[2][2] = 1.0;
			tA[0][2] = 0.0;
			tA[1][2] = 0.0;

			// One homogeneous copy per row, with a third coordinate of 1, keeps the row structure
			// of column [6]. normPoints[ii][jj] is the scaled pair jj of row ii.
			double[][][] xyzA = new double[obs.length][][];
			double[][][] normPoints = new double[obs.length][][];
			for (int ii = 0; ii < obs.length; ii++) {
				double[][] xy = (double[][]) obs[ii][6];
				xyzA[ii] = new double[xy.length][3];				//contains original points a
				for (int jj = 0; jj < xy.length; jj++) {
					xyzA[ii][jj][0] = xy[jj][0];
					xyzA[ii][jj][1] = xy[jj][1];
					xyzA[ii][jj][2] = 1.0;
				}
				normPoints[ii] = DoubleArrays.transformPoints(tA, xyzA[ii]);			//contains normalized points a
			}

			//normalize points of b-points
			double[][] tB = new double[3][3];
			// tB is the same as tA. Both columns must use one factor, because a single set of
			// scaled camera matrices maps the points of one column onto the other.
			tB[0][0] = scale;
			tB[1][1] = scale;
			tB[2][2] = 1.0;
			tB[0][2] = 0.0;
			tB[1][2] = 0.0;

			double[][][] xyzB = new double[obs.length][][];
			double[][][] normPoints2 = new double[obs.length][][];
			for (int ii = 0; ii < obs.length; ii++) {
				double[][] xy = (double[][]) obs[ii][7];
				xyzB[ii] = new double[xy.length][3];				//contains original points b
				for (int jj = 0; jj < xy.length; jj++) {
					xyzB[ii][jj][0] = xy[jj][0];
					xyzB[ii][jj][1] = xy[jj][1];
					xyzB[ii][jj][2] = 1.0;
				}
				normPoints2[ii] = DoubleArrays.transformPoints(tB, xyzB[ii]);			//contains normalized points b
			}

			//calculate scaled image size for each tile
			double[] sizesA = new double[obs.length];
			double[] sizesB = new double[obs.length];

			// Each size is the scaled image diagonal of one frame and divides the distance from
			// the principal point, so the radius rs is a fraction of that diagonal. sizesA comes
			// from [4], [5] and goes with column [7] and slot gr1. sizesB comes from [2], [3] and
			// goes with column [6] and slot gr2. If diagonal gave 5000 px and scale were 0.0005,
			// the size would be 2.5.
			for (int ii = 0; ii < obs.length; ii++) {
				sizesA[ii] = scale * GeometryUtils.diagonal(((Integer) obs[ii][4]).intValue(), ((Integer) obs[ii][5]).intValue());
				sizesB[ii] = scale * GeometryUtils.diagonal(((Integer) obs[ii][2]).intValue(), ((Integer) obs[ii][3]).intValue());
			}

			//set initial parameter values
			for (int ii = 0; ii < indexes.length; ii++) {
				// Walks group ids, not slots. m, r and dist are indexed by the id ii, while param
				// uses its slot ii2. An id that maps to 0 gets ii2 = -1 and writes nothing.
				int ii2 = indexes[ii] - 1;		//0-based index
				double[] center = null;
				// Takes the frame of the first row that names this slot on either side. Column [0]
				// pairs with sizes [2], [3], and column [1] with sizes [4], [5]. The center from
				// pixelPoint is used only when m has no matrix for this id.
				for (int jj = 0; jj < obs.length; jj++) {
					int groupA = indexes[((Integer) obs[jj][1]).intValue()] - 1;
					if (indexes[((Integer) obs[jj][0]).intValue()] - 1 == ii2) {
						center = GeometryUtils.pixelPoint((Integer) obs[jj][2], (Integer) obs[jj][3]);
						break;
					}
					if (groupA == ii2) {
						center = GeometryUtils.pixelPoint((Integer) obs[jj][4], (Integer) obs[jj][5]);
						break;
					}
				}
				// Only ids that take no part (ii2 = -1) find no center; they pass on without start
				// values.
				if (center == null && ii2 >= 0) {
					return null;
				}
				if (ii2 >= 0) {
					// Compares the raw id with refGroup. The reference gets no angle entries,
					// which matches the unknown count above; any other id writes three.
					if (ii != refGroup) {
						double[] rEul;
						if (r[ii] != null) {
							// The solver rebuilds the rotation from these three angles as Rz * Rx
							// * Ry, in the layout written out below, and returns it with
							// fromEulerAngles, so the angles are read untransposed.
							rEul = RotationMath.toEulerAngles(r[ii], false);
						} else {
							ConsoleWindow.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: WARNING initial rotation matrix is null...");
							// The identity is its own transpose, so the true flag does not change
							// the result. The start angles are those of no rotation.
							rEul = RotationMath.toEulerAngles(DoubleArrays.identity(3), true);
						}
						// Entry 6 drives the X factor, 7 the Y factor and 8 the Z factor wherever
						// the solver rebuilds a rotation from this slot.
						param[6 + ii2 * 9][0] = rEul[0];
						param[7 + ii2 * 9][0] = rEul[1];
						param[8 + ii2 * 9][0] = rEul[2];
					}
					double[][] camM = m[ii];
					if (m[ii] != null) {
						// Only the two focal lengths and the principal point are read from the
						// matrix; the entry at [0][1] is not used. All four are multiplied by
						// scale to match the normalized points; for example, cx = 2000 px becomes
						// 1.0 when scale is 0.0005.
						param[0 + ii2 * 9][0] = scale * camM[0][0];
						param[1 + ii2 * 9][0] = scale * camM[1][1];
						param[2 + ii2 * 9][0] = scale * camM[0][2];
						param[3 + ii2 * 9][0] = scale * camM[1][2];
					} else {
						// Without a matrix, both focal lengths start at the given focal, and the
						// principal point starts at the frame center found above. All four values
						// are scaled.
						param[0 + ii2 * 9][0] = scale * focal;
						param[1 + ii2 * 9][0] = scale * focal;
						param[2 + ii2 * 9][0] = scale * center[0];
						param[3 + ii2 * 9][0] = scale * center[1];
					}
					if (dist[ii] != null) {
						// The two radial terms are copied as they are. They need no scaling
						// because they multiply powers of the dimensionless ratio rs.
						param[4 + ii2 * 9][0] = dist[ii][4];
						param[5 + ii2 * 9][0] = dist[ii][6];
					} else {
						// Small nonzero defaults. The distortion factor used everywhere is 1 - k1
						// - k2 + k1 rs^2 + k2 rs^4, which equals 1 at rs = 1 for any k1 and k2, so
						// points one diagonal from the center are never moved. With these defaults
						// and rs = 0.5, the factor is 1 + 2.5e-6 - 6.25e-7 = 1.000001875.
						param[4 + ii2 * 9][0] = 1e-05;
						param[5 + ii2 * 9][0] = -1e-05;
					}
				}
			}

			//initialize variables
			double startRms = computeRmsError(normPoints, normPoints2, param, sizesA, sizesB, obs, indexes, refIndex);
			// Scratch matrices shared by every row, pair and iteration. Each block writes only the
			// entries it lists; the other entries keep zero from allocation or whatever an earlier
			// write left. Each block depends on what the blocks before it wrote, so the order of
			// writes below must be kept.
			double[][] k1 = new double[3][3];
			double[][] k2 = new double[3][3];
			double[][] rotX = new double[3][3];
			double[][] rotY = new double[3][3];
			double[][] rotZ = new double[3][3];
			double[][] rel = null;
			double[] xt2 = new double[2];
			double[] xt1 = new double[2];
			// Relative finite-difference step: a parameter p is shifted by p * 1e-5. For example,
			// fx = 1.5 gets a step of 1.5e-5.
			double stepFactor = 1e-05;
			// Radius of the trust region in normalized units. It is quartered after each rejected
			// step and doubled after a very good one.
			double delta = 0.001;				//trust region size
			// startRms seeds rms so the first accepted step can be tested for relative change. The
			// helpers receive sizesA as thetas2 and sizesB as thetas1, and they call the slot of
			// column [0] t1 and that of column [1] t2, the reverse of gr1 and gr2 here.
			double rms = startRms;

			// Checked once before the loop. The loop runs at most 10000 passes and normally ends
			// through one of its two breaks: a tiny relative RMS change or a trust radius below
			// 1e-6.
			if (isCancelled()) {
				return null;
			}

			//trust region (dogleg) iterations
			for (int iter = 0; iter < 10000; iter++) {
				if (isCancelled()) {
					return null;
				}
				// Only an accepted step changes rms. After a rejected step, rmsOld and rms stay
				// equal until the next acceptance.
				double rmsOld = rms;

				//residuals for each point pair
				int ind = 0;
				// Pair pt of a row at running offset ind fills row 2 * (ind + pt) for x and row 2
				// * (ind + pt) + 1 for y. The Jacobian uses the same numbering through offset, so
				// both passes must visit rows and pairs in the same order.
				double[][] residuals = new double[pointCount * 2][1];
				for (int tile = 0; tile < normPoints.length; tile++) {
					// gr1 is the slot of the frame in column [1], whose points in column [7] are
					// observed. gr2 is the slot of column [0], whose points in column [6] are
					// mapped across. A slot of -1 here would index param at a negative position
					// and throw, so every row must name ids that take part.
					int gr1 = indexes[((Integer) obs[tile][1]).intValue()] - 1;
					int gr2 = indexes[((Integer) obs[tile][0]).intValue()] - 1;
					// dc is the constant part of the distortion factor, chosen so that the factor
					// is exactly 1 at rs = 1.
					double dc1 = 1.0 - param[4 + gr1 * 9][0] - param[5 + gr1 * 9][0];
					double dc2 = 1.0 - param[4 + gr2 * 9][0] - param[5 + gr2 * 9][0];
					// Three cases choose k1, k2 and rel so that the reference rotation drops out.
					// If neither group is the reference, rel = R(gr1)^-1 * R(gr2), k1 is filled
					// from gr1 and k2 from gr2. If gr1 is the reference, rel = R(gr2). If gr2 is
					// the reference, rel = R(gr1)^-1 and the roles swap: k1 is filled from gr2 and
					// k2 from gr1 (rows are turned round at the start, so this case does not come
					// up). Every Jacobian block below repeats this same selection, so any
					// change to one case has to be made in every copy.
					if (gr2 != refIndex) {
						if (gr1 != refIndex) {
							if (gr1 != refIndex && gr2 != refIndex) {
								k1[0][0] = param[0 + gr1 * 9][0];
								k1[1][1] = param[1 + gr1 * 9][0];
								k1[2][2] = 1.0;
								k1[0][2] = param[2 + gr1 * 9][0];
								k1[1][2] = param[3 + gr1 * 9][0];
								k2[0][0] = param[0 + gr2 * 9][0];
								k2[1][1] = param[1 + gr2 * 9][0];
								k2[2][2] = 1.0;
								k2[0][2] = param[2 + gr2 * 9][0];
								k2[1][2] = param[3 + gr2 * 9][0];
								// Each factor gets a 1.0 on its axis and four cosine and sine
								// entries; the entries never written stay 0 from allocation. With
								// all three angles at 0, every factor and their product is the
								// identity.
								rotX[0][0] = 1.0;
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[1][1] = 1.0;
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[2][2] = 1.0;
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								// invRot is taken before the same scratch factors are overwritten
								// with gr2's angles, so both rotations can be built from one set
								// of arrays.
								double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
										DoubleArrays.multiply(rotX, rotY, null, false, false, true), null,
										false, false, true));
								rotX[0][0] = 1.0;
								rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
								rotY[1][1] = 1.0;
								rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
								rotZ[2][2] = 1.0;
								rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
								// With zero angles on both slots, rel is the identity and h
								// reduces to k1 * inverse(k2), a pure change of intrinsics between
								// the two cameras.
								rel = DoubleArrays.multiply(invRot,
										DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true), null, false, false,
										true);
							}
						} else {
							k1[0][0] = param[0 + gr1 * 9][0];
							k1[1][1] = param[1 + gr1 * 9][0];
							k1[2][2] = 1.0;
							k1[0][2] = param[2 + gr1 * 9][0];
							k1[1][2] = param[3 + gr1 * 9][0];
							k2[0][0] = param[0 + gr2 * 9][0];
							k2[1][1] = param[1 + gr2 * 9][0];
							k2[2][2] = 1.0;
							k2[0][2] = param[2 + gr2 * 9][0];
							k2[1][2] = param[3 + gr2 * 9][0];
							rotX[0][0] = 1.0;
							rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
							rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
							rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
							rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
							rotY[1][1] = 1.0;
							rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
							rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
							rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
							rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
							rotZ[2][2] = 1.0;
							rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
							rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
							rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
							rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
							rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
									null, false, false, true);
						}
					} else {
						k1[0][0] = param[0 + gr2 * 9][0];
						k1[1][1] = param[1 + gr2 * 9][0];
						k1[2][2] = 1.0;
						k1[0][2] = param[2 + gr2 * 9][0];
						k1[1][2] = param[3 + gr2 * 9][0];
						k2[0][0] = param[0 + gr1 * 9][0];
						k2[1][1] = param[1 + gr1 * 9][0];
						k2[2][2] = 1.0;
						k2[0][2] = param[2 + gr1 * 9][0];
						k2[1][2] = param[3 + gr1 * 9][0];
						rotX[0][0] = 1.0;
						rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
						rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
						rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
						rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
						rotY[1][1] = 1.0;
						rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
						rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
						rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
						rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
						rotZ[2][2] = 1.0;
						rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
						rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
						rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
						rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
						rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
								null, false, false, true));
					}
					// The intrinsic matrices are upper triangular with 1 at [2][2], so they can be
					// inverted whenever fx and fy are nonzero. h = k1 * rel * inverse(k2) is
					// applied below to the distorted source point of each pair.
					SimpleMatrix kMatrix = new SimpleMatrix(k2).invert();
					double[][] kInv = DoubleArrays.fromSimpleMatrix(kMatrix);
					double[][] h = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInv, null, false, false, true),
							null, false, false, true);
					// rel is not read again for this row; the Jacobian pass selects it again for
					// every pair.
					rel = null;
					if (isCancelled()) {
						return null;
					}
					// Cancellation is also checked before each pair, so a cancel is seen after at
					// most one pair of work.
					for (int pt = 0; pt < normPoints[tile].length; pt++) {
						if (isCancelled()) {
							return null;
						}
						// The source point in column [6] is taken relative to gr2's principal
						// point, and its radius is divided by sizesB. For example, an offset of
						// (0.3, 0.4) with size 1.0 gives rs = 0.5. Scaling the offset by alpha and
						// adding the center back moves the point along its radius.
						double x0 = normPoints[tile][pt][0] - param[2 + gr2 * 9][0];
						double y0 = normPoints[tile][pt][1] - param[3 + gr2 * 9][0];
						double rs = Math.sqrt(x0 * x0 + y0 * y0) / sizesB[tile];
						double alpha = dc2 + param[4 + gr2 * 9][0] * rs * rs + param[5 + gr2 * 9][0] * rs * rs * rs * rs;
						//apply distortion
						xt1[0] = alpha * x0 + param[2 + gr2 * 9][0];
						xt1[1] = alpha * y0 + param[3 + gr2 * 9][0];
						// alpha1 is evaluated at the observed target point in column [7] with
						// gr1's terms, not at the mapped point, so it is known before h is
						// applied.
						double x1 = normPoints2[tile][pt][0] - param[2 + gr1 * 9][0];
						double y1 = normPoints2[tile][pt][1] - param[3 + gr1 * 9][0];
						double rs1 = Math.sqrt(x1 * x1 + y1 * y1) / sizesA[tile];
						double alpha1 = dc1 + param[4 + gr1 * 9][0] * rs1 * rs1 + param[5 + gr1 * 9][0] * rs1 * rs1 * rs1 * rs1;
						// After mapping, the predicted point is divided by alpha1 about gr1's
						// principal point, which undoes the target-side factor. For small terms
						// alpha1 is close to 1, so this correction is small.
						MatrixMath.multiplyVector(h, xt1, xt2);
						//remove distortion
						double xc = (xt2[0] - param[2 + gr1 * 9][0]) / alpha1 + param[2 + gr1 * 9][0];
						double yc = (xt2[1] - param[3 + gr1 * 9][0]) / alpha1 + param[3 + gr1 * 9][0];
						// Residuals are observed minus predicted, in the normalized units. This
						// sign carries into the gradient below and decides why the update
						// subtracts the step.
						residuals[(ind + pt) * 2][0] = normPoints2[tile][pt][0] - xc;									//observed x - computed x
						residuals[(ind + pt) * 2 + 1][0] = normPoints2[tile][pt][1] - yc;								//observed y - computed y
					}
					// ind moves past this row's pairs only after all of them are written.
					ind += normPoints[tile].length;
				}
				if (isCancelled()) {
					return null;
				}

				//jacobian by central finite differences
				double[][] jacobian = new double[pointCount * 2][unknowns];
				// Each pair's row depends on at most two slots, gr1 and gr2, so all other columns
				// stay zero. For a reference slot, only its 6 intrinsic and distortion columns can
				// be filled. offset plays the role that ind plays in the residual pass.
				int offset = 0;
				for (int tile = 0; tile < normPoints.length; tile++) {
					if (isCancelled()) {
						return null;
					}
					for (int pt = 0; pt < normPoints[tile].length; pt++) {
						// The selection is redone for every pair, not once per row, because the
						// previous pair's perturbation blocks leave K entries, rotation entries
						// and rel at shifted values. Rewriting them here restores the unshifted
						// model before the base point is computed.
						int gr1 = indexes[((Integer) obs[tile][1]).intValue()] - 1;
						int gr2 = indexes[((Integer) obs[tile][0]).intValue()] - 1;
						double dc1 = 1.0 - param[4 + gr1 * 9][0] - param[5 + gr1 * 9][0];
						double dc2 = 1.0 - param[4 + gr2 * 9][0] - param[5 + gr2 * 9][0];
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k1[0][0] = param[0 + gr1 * 9][0];
									k1[1][1] = param[1 + gr1 * 9][0];
									k1[2][2] = 1.0;
									k1[0][2] = param[2 + gr1 * 9][0];
									k1[1][2] = param[3 + gr1 * 9][0];
									k2[0][0] = param[0 + gr2 * 9][0];
									k2[1][1] = param[1 + gr2 * 9][0];
									k2[2][2] = 1.0;
									k2[0][2] = param[2 + gr2 * 9][0];
									k2[1][2] = param[3 + gr2 * 9][0];
									rotX[0][0] = 1.0;
									rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
									rotY[1][1] = 1.0;
									rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
									rotZ[2][2] = 1.0;
									rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
									double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
											DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true));
									rotX[0][0] = 1.0;
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[1][1] = 1.0;
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[2][2] = 1.0;
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(invRot,
											DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true), null, false, false,
											true);
								}
							} else {
								k1[0][0] = param[0 + gr1 * 9][0];
								k1[1][1] = param[1 + gr1 * 9][0];
								k1[2][2] = 1.0;
								k1[0][2] = param[2 + gr1 * 9][0];
								k1[1][2] = param[3 + gr1 * 9][0];
								k2[0][0] = param[0 + gr2 * 9][0];
								k2[1][1] = param[1 + gr2 * 9][0];
								k2[2][2] = 1.0;
								k2[0][2] = param[2 + gr2 * 9][0];
								k2[1][2] = param[3 + gr2 * 9][0];
								rotX[0][0] = 1.0;
								rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
								rotY[1][1] = 1.0;
								rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
								rotZ[2][2] = 1.0;
								rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
								rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true);
							}
						} else {
							k1[0][0] = param[0 + gr2 * 9][0];
							k1[1][1] = param[1 + gr2 * 9][0];
							k1[2][2] = 1.0;
							k1[0][2] = param[2 + gr2 * 9][0];
							k1[1][2] = param[3 + gr2 * 9][0];
							k2[0][0] = param[0 + gr1 * 9][0];
							k2[1][1] = param[1 + gr1 * 9][0];
							k2[2][2] = 1.0;
							k2[0][2] = param[2 + gr1 * 9][0];
							k2[1][2] = param[3 + gr1 * 9][0];
							rotX[0][0] = 1.0;
							rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
							rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
							rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
							rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
							rotY[1][1] = 1.0;
							rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
							rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
							rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
							rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
							rotZ[2][2] = 1.0;
							rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
							rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
							rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
							rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
							rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
									null, false, false, true));
						}
						// Base mapping for this pair, with nothing shifted. xt1 holds the
						// distorted source point and alpha1 the target divisor; every target block
						// below reuses both unchanged.
						SimpleMatrix kMatrix = new SimpleMatrix(k2).invert();
						double[][] kInv = DoubleArrays.fromSimpleMatrix(kMatrix);
						double[][] h = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInv, null, false, false, true),
								null, false, false, true);
						double x0 = normPoints[tile][pt][0] - param[2 + gr2 * 9][0];
						double y0 = normPoints[tile][pt][1] - param[3 + gr2 * 9][0];
						double rs = Math.sqrt(x0 * x0 + y0 * y0) / sizesB[tile];
						double alpha = dc2 + param[4 + gr2 * 9][0] * rs * rs + param[5 + gr2 * 9][0] * rs * rs * rs * rs;
						xt1[0] = alpha * x0 + param[2 + gr2 * 9][0];
						xt1[1] = alpha * y0 + param[3 + gr2 * 9][0];
						double x1 = normPoints2[tile][pt][0] - param[2 + gr1 * 9][0];
						double y1 = normPoints2[tile][pt][1] - param[3 + gr1 * 9][0];
						double rs1 = Math.sqrt(x1 * x1 + y1 * y1) / sizesA[tile];
						double alpha1 = dc1 + param[4 + gr1 * 9][0] * rs1 * rs1 + param[5 + gr1 * 9][0] * rs1 * rs1 * rs1 * rs1;
						MatrixMath.multiplyVector(h, xt1, xt2);

						//partial derivative for fx of the target group
						double stepA0 = param[0 + gr1 * 9][0] * stepFactor;
						// Central difference: the model is evaluated at p + step and p - step, and
						// the slope is (plus - minus) / (2 * step). For example, fx = 1.5 gives a
						// step of 1.5e-5, and an x change of 3e-5 between the two runs gives a
						// derivative of 1.0. A parameter of exactly zero falls back to a step of
						// 1e-5.
						if (stepA0 == 0.0) {
							stepA0 = stepFactor / eps;
						}
						// gr1's intrinsics sit in k1 when gr2 is not the reference, and in k2 in
						// the swapped case. The shift therefore goes to whichever matrix the
						// selection filled from gr1. rel and xt1 keep their base values.
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k1[0][0] = param[0 + gr1 * 9][0] + stepA0;
								}
							} else {
								k1[0][0] = param[0 + gr1 * 9][0] + stepA0;
							}
						} else {
							k2[0][0] = param[0 + gr1 * 9][0] + stepA0;
						}
						// k2 may hold the shifted entry, so its inverse is taken again for each
						// evaluation instead of reusing the base kInv.
						SimpleMatrix kMatPA0 = new SimpleMatrix(k2).invert();
						double[][] kInvPA0 = DoubleArrays.fromSimpleMatrix(kMatPA0);
						MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvPA0, null, false, false, true), null,
								false, false, true), xt1, xt2);
						// The shifted prediction is undistorted with the base alpha1, because fx
						// does not enter the distortion.
						double plusXA0 = (xt2[0] - param[2 + gr1 * 9][0]) / alpha1 + param[2 + gr1 * 9][0];
						double plusYA0 = (xt2[1] - param[3 + gr1 * 9][0]) / alpha1 + param[3 + gr1 * 9][0];
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k1[0][0] = param[0 + gr1 * 9][0] - stepA0;
								}
							} else {
								k1[0][0] = param[0 + gr1 * 9][0] - stepA0;
							}
						} else {
							k2[0][0] = param[0 + gr1 * 9][0] - stepA0;
						}
						SimpleMatrix kMatMA0 = new SimpleMatrix(k2).invert();
						double[][] kInvMA0 = DoubleArrays.fromSimpleMatrix(kMatMA0);
						MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvMA0, null, false, false, true), null,
								false, false, true), xt1, xt2);
						double minusXA0 = (xt2[0] - param[2 + gr1 * 9][0]) / alpha1 + param[2 + gr1 * 9][0];
						double minusYA0 = (xt2[1] - param[3 + gr1 * 9][0]) / alpha1 + param[3 + gr1 * 9][0];
						// The x and y slopes go into the two rows of this pair, in column 0 of
						// gr1's block; the minus run has left [0][0] shifted, and the next block
						// restores it.
						jacobian[(offset + pt) * 2][0 + gr1 * 9] = (plusXA0 - minusXA0) / (2.0 * stepA0);
						jacobian[(offset + pt) * 2 + 1][0 + gr1 * 9] = (plusYA0 - minusYA0) / (2.0 * stepA0);

						//partial derivative for fy of the target group
						double stepA1 = param[1 + gr1 * 9][0] * stepFactor;
						// fy: the fx entry is first set back from its minus shift, then fy is
						// shifted. Each intrinsic block follows this pattern of restoring the
						// previous block's entry before shifting its own.
						if (stepA1 == 0.0) {
							stepA1 = stepFactor / eps;
						}
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k1[0][0] = param[0 + gr1 * 9][0];
									k1[1][1] = param[1 + gr1 * 9][0] + stepA1;
								}
							} else {
								k1[0][0] = param[0 + gr1 * 9][0];
								k1[1][1] = param[1 + gr1 * 9][0] + stepA1;
							}
						} else {
							k2[0][0] = param[0 + gr1 * 9][0];
							k2[1][1] = param[1 + gr1 * 9][0] + stepA1;
						}
						SimpleMatrix kMatPA1 = new SimpleMatrix(k2).invert();
						double[][] kInvPA1 = DoubleArrays.fromSimpleMatrix(kMatPA1);
						MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvPA1, null, false, false, true), null,
								false, false, true), xt1, xt2);
						double plusXA1 = (xt2[0] - param[2 + gr1 * 9][0]) / alpha1 + param[2 + gr1 * 9][0];
						double plusYA1 = (xt2[1] - param[3 + gr1 * 9][0]) / alpha1 + param[3 + gr1 * 9][0];
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k1[0][0] = param[0 + gr1 * 9][0];
									k1[1][1] = param[1 + gr1 * 9][0] - stepA1;
								}
							} else {
								k1[0][0] = param[0 + gr1 * 9][0];
								k1[1][1] = param[1 + gr1 * 9][0] - stepA1;
							}
						} else {
							k2[0][0] = param[0 + gr1 * 9][0];
							k2[1][1] = param[1 + gr1 * 9][0] - stepA1;
						}
						SimpleMatrix kMatMA1 = new SimpleMatrix(k2).invert();
						double[][] kInvMA1 = DoubleArrays.fromSimpleMatrix(kMatMA1);
						MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvMA1, null, false, false, true), null,
								false, false, true), xt1, xt2);
						double minusXA1 = (xt2[0] - param[2 + gr1 * 9][0]) / alpha1 + param[2 + gr1 * 9][0];
						double minusYA1 = (xt2[1] - param[3 + gr1 * 9][0]) / alpha1 + param[3 + gr1 * 9][0];
						jacobian[(offset + pt) * 2][1 + gr1 * 9] = (plusXA1 - minusXA1) / (2.0 * stepA1);
						jacobian[(offset + pt) * 2 + 1][1 + gr1 * 9] = (plusYA1 - minusYA1) / (2.0 * stepA1);

						//partial derivative for cx of the target group
						double stepA2 = param[2 + gr1 * 9][0] * stepFactor;
						// cx enters both the camera matrix and the target distortion center.
						// Besides shifting [0][2], the block recomputes the target offset, radius
						// and divisor with the shifted center and adds the shifted cx back when
						// undistorting x. The base y offset y1 is reused because cy is unchanged.
						if (stepA2 == 0.0) {
							stepA2 = stepFactor / eps;
						}
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k1[1][1] = param[1 + gr1 * 9][0];
									k1[0][2] = param[2 + gr1 * 9][0] + stepA2;
								}
							} else {
								k1[1][1] = param[1 + gr1 * 9][0];
								k1[0][2] = param[2 + gr1 * 9][0] + stepA2;
							}
						} else {
							k2[1][1] = param[1 + gr1 * 9][0];
							k2[0][2] = param[2 + gr1 * 9][0] + stepA2;
						}
						SimpleMatrix kMatPA2 = new SimpleMatrix(k2).invert();
						double[][] kInvPA2 = DoubleArrays.fromSimpleMatrix(kMatPA2);
						double[][] hPA2 = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvPA2, null, false, false, true),
								null, false, false, true);
						double x1PA2 = normPoints2[tile][pt][0] - (param[2 + gr1 * 9][0] + stepA2);
						double rsPA2 = Math.sqrt(x1PA2 * x1PA2 + y1 * y1) / sizesA[tile];
						double alphaPA2 = dc1 + param[4 + gr1 * 9][0] * rsPA2 * rsPA2 + param[5 + gr1 * 9][0] * rsPA2 * rsPA2 * rsPA2 * rsPA2;
						MatrixMath.multiplyVector(hPA2, xt1, xt2);
						double plusXA2 = (xt2[0] - (param[2 + gr1 * 9][0] + stepA2)) / alphaPA2 + (param[2 + gr1 * 9][0] + stepA2);
						double plusYA2 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaPA2 + param[3 + gr1 * 9][0];
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k1[1][1] = param[1 + gr1 * 9][0];
									k1[0][2] = param[2 + gr1 * 9][0] - stepA2;
								}
							} else {
								k1[1][1] = param[1 + gr1 * 9][0];
								k1[0][2] = param[2 + gr1 * 9][0] - stepA2;
							}
						} else {
							k2[1][1] = param[1 + gr1 * 9][0];
							k2[0][2] = param[2 + gr1 * 9][0] - stepA2;
						}
						SimpleMatrix kMatMA2 = new SimpleMatrix(k2).invert();
						double[][] kInvMA2 = DoubleArrays.fromSimpleMatrix(kMatMA2);
						double[][] hMA2 = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvMA2, null, false, false, true),
								null, false, false, true);
						double x1MA2 = normPoints2[tile][pt][0] - (param[2 + gr1 * 9][0] - stepA2);
						double rsMA2 = Math.sqrt(x1MA2 * x1MA2 + y1 * y1) / sizesA[tile];
						double alphaMA2 = dc1 + param[4 + gr1 * 9][0] * rsMA2 * rsMA2 + param[5 + gr1 * 9][0] * rsMA2 * rsMA2 * rsMA2 * rsMA2;
						MatrixMath.multiplyVector(hMA2, xt1, xt2);
						double minusXA2 = (xt2[0] - (param[2 + gr1 * 9][0] - stepA2)) / alphaMA2 + (param[2 + gr1 * 9][0] - stepA2);
						double minusYA2 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaMA2 + param[3 + gr1 * 9][0];
						// Column 2 of gr1's block gets the combined effect of both roles that cx
						// plays.
						jacobian[(offset + pt) * 2][2 + gr1 * 9] = (plusXA2 - minusXA2) / (2.0 * stepA2);
						jacobian[(offset + pt) * 2 + 1][2 + gr1 * 9] = (plusYA2 - minusYA2) / (2.0 * stepA2);

						//partial derivative for cy of the target group
						double stepA3 = param[3 + gr1 * 9][0] * stepFactor;
						// cy: restores cx in the matrix, then shifts [1][2] and the y part of the
						// target distortion center, in the same way as the cx block.
						if (stepA3 == 0.0) {
							stepA3 = stepFactor / eps;
						}
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k1[0][2] = param[2 + gr1 * 9][0];
									k1[1][2] = param[3 + gr1 * 9][0] + stepA3;
								}
							} else {
								k1[0][2] = param[2 + gr1 * 9][0];
								k1[1][2] = param[3 + gr1 * 9][0] + stepA3;
							}
						} else {
							k2[0][2] = param[2 + gr1 * 9][0];
							k2[1][2] = param[3 + gr1 * 9][0] + stepA3;
						}
						SimpleMatrix kMatPA3 = new SimpleMatrix(k2).invert();
						double[][] kInvPA3 = DoubleArrays.fromSimpleMatrix(kMatPA3);
						double[][] hPA3 = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvPA3, null, false, false, true),
								null, false, false, true);
						double x1PA3 = normPoints2[tile][pt][0] - param[2 + gr1 * 9][0];
						double y1PA3 = normPoints2[tile][pt][1] - (param[3 + gr1 * 9][0] + stepA3);
						double rsPA3 = Math.sqrt(x1PA3 * x1PA3 + y1PA3 * y1PA3) / sizesA[tile];
						double alphaPA3 = dc1 + param[4 + gr1 * 9][0] * rsPA3 * rsPA3 + param[5 + gr1 * 9][0] * rsPA3 * rsPA3 * rsPA3 * rsPA3;
						MatrixMath.multiplyVector(hPA3, xt1, xt2);
						double plusXA3 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaPA3 + param[2 + gr1 * 9][0];
						double plusYA3 = (xt2[1] - (param[3 + gr1 * 9][0] + stepA3)) / alphaPA3 + (param[3 + gr1 * 9][0] + stepA3);
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k1[0][2] = param[2 + gr1 * 9][0];
									k1[1][2] = param[3 + gr1 * 9][0] - stepA3;
								}
							} else {
								k1[0][2] = param[2 + gr1 * 9][0];
								k1[1][2] = param[3 + gr1 * 9][0] - stepA3;
							}
						} else {
							k2[0][2] = param[2 + gr1 * 9][0];
							k2[1][2] = param[3 + gr1 * 9][0] - stepA3;
						}
						SimpleMatrix kMatMA3 = new SimpleMatrix(k2).invert();
						double[][] kInvMA3 = DoubleArrays.fromSimpleMatrix(kMatMA3);
						double[][] hMA3 = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvMA3, null, false, false, true),
								null, false, false, true);
						double x1MA3 = normPoints2[tile][pt][0] - param[2 + gr1 * 9][0];
						double y1MA3 = normPoints2[tile][pt][1] - (param[3 + gr1 * 9][0] - stepA3);
						double rsMA3 = Math.sqrt(x1MA3 * x1MA3 + y1MA3 * y1MA3) / sizesA[tile];
						double alphaMA3 = dc1 + param[4 + gr1 * 9][0] * rsMA3 * rsMA3 + param[5 + gr1 * 9][0] * rsMA3 * rsMA3 * rsMA3 * rsMA3;
						MatrixMath.multiplyVector(hMA3, xt1, xt2);
						double minusXA3 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaMA3 + param[2 + gr1 * 9][0];
						double minusYA3 = (xt2[1] - (param[3 + gr1 * 9][0] - stepA3)) / alphaMA3 + (param[3 + gr1 * 9][0] - stepA3);
						jacobian[(offset + pt) * 2][3 + gr1 * 9] = (plusXA3 - minusXA3) / (2.0 * stepA3);
						jacobian[(offset + pt) * 2 + 1][3 + gr1 * 9] = (plusYA3 - minusYA3) / (2.0 * stepA3);

						//partial derivative for k1 of the target group
						double stepA4 = param[4 + gr1 * 9][0] * stepFactor;
						// k1 changes only the target divisor, not any matrix. So [1][2] is
						// restored first, and hA, built once from all unshifted intrinsics, serves
						// both runs. The divisor depends on k1 through both the constant and the
						// rs^2 term, so its slope is rs^2 - 1: -0.75 at rs = 0.5, and exactly 0 at
						// rs = 1.
						if (stepA4 == 0.0) {
							stepA4 = stepFactor / eps;
						}
						double constPA4 = 1.0 - (param[4 + gr1 * 9][0] + stepA4) - param[5 + gr1 * 9][0];
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k1[1][2] = param[3 + gr1 * 9][0];
								}
							} else {
								k1[1][2] = param[3 + gr1 * 9][0];
							}
						} else {
							k2[1][2] = param[3 + gr1 * 9][0];
						}
						// kInvA holds the fully restored target intrinsics, and the target
						// rotation blocks reuse it unchanged.
						SimpleMatrix kMatA = new SimpleMatrix(k2).invert();
						double[][] kInvA = DoubleArrays.fromSimpleMatrix(kMatA);
						double[][] hA = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvA, null, false, false, true),
								null, false, false, true);
						double x1Target = normPoints2[tile][pt][0] - param[2 + gr1 * 9][0];
						double y1Target = normPoints2[tile][pt][1] - param[3 + gr1 * 9][0];
						double rsTarget = Math.sqrt(x1Target * x1Target + y1Target * y1Target) / sizesA[tile];
						double k1TermPA4 = (param[4 + gr1 * 9][0] + stepA4) * rsTarget * rsTarget;
						double k2TermTarget = param[5 + gr1 * 9][0] * rsTarget * rsTarget * rsTarget * rsTarget;
						double alphaPA4 = constPA4 + k1TermPA4 + k2TermTarget;
						// Both runs map the same xt1 through hA and differ only in the divisor
						// they apply afterwards.
						MatrixMath.multiplyVector(hA, xt1, xt2);
						double plusXA4 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaPA4 + param[2 + gr1 * 9][0];
						double plusYA4 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaPA4 + param[3 + gr1 * 9][0];
						double alphaMA4 = 1.0 - (param[4 + gr1 * 9][0] - stepA4) - param[5 + gr1 * 9][0]
								+ (param[4 + gr1 * 9][0] - stepA4) * rsTarget * rsTarget + k2TermTarget;
						MatrixMath.multiplyVector(hA, xt1, xt2);
						double minusXA4 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaMA4 + param[2 + gr1 * 9][0];
						double minusYA4 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaMA4 + param[3 + gr1 * 9][0];
						jacobian[(offset + pt) * 2][4 + gr1 * 9] = (plusXA4 - minusXA4) / (2.0 * stepA4);
						jacobian[(offset + pt) * 2 + 1][4 + gr1 * 9] = (plusYA4 - minusYA4) / (2.0 * stepA4);

						//partial derivative for k2 of the target group
						double stepA5 = param[5 + gr1 * 9][0] * stepFactor;
						// k2 follows the same scheme. The slope of the divisor is rs^4 - 1, for
						// example 0.0625 - 1 = -0.9375 at rs = 0.5.
						if (stepA5 == 0.0) {
							stepA5 = stepFactor / eps;
						}
						double constPA5 = 1.0 - param[4 + gr1 * 9][0] - (param[5 + gr1 * 9][0] + stepA5);
						double k1TermTarget = param[4 + gr1 * 9][0] * rsTarget * rsTarget;
						double alphaPA5 = constPA5 + k1TermTarget + (param[5 + gr1 * 9][0] + stepA5) * rsTarget * rsTarget * rsTarget * rsTarget;
						MatrixMath.multiplyVector(hA, xt1, xt2);
						double plusXA5 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaPA5 + param[2 + gr1 * 9][0];
						double plusYA5 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaPA5 + param[3 + gr1 * 9][0];
						double alphaTarget = 1.0 - param[4 + gr1 * 9][0] - (param[5 + gr1 * 9][0] - stepA5) + k1TermTarget
								+ (param[5 + gr1 * 9][0] - stepA5) * rsTarget * rsTarget * rsTarget * rsTarget;
						MatrixMath.multiplyVector(hA, xt1, xt2);
						double minusXA5 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double minusYA5 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						jacobian[(offset + pt) * 2][5 + gr1 * 9] = (plusXA5 - minusXA5) / (2.0 * stepA5);
						jacobian[(offset + pt) * 2 + 1][5 + gr1 * 9] = (plusYA5 - minusYA5) / (2.0 * stepA5);
						// Every later block divides by alphaTarget, so it must hold the unshifted
						// target divisor again. When gr1 is the reference, the rotation blocks are
						// skipped and this line alone provides that value to the source blocks.
						alphaTarget = 1.0 - param[4 + gr1 * 9][0] - param[5 + gr1 * 9][0] + k1TermTarget
								+ param[5 + gr1 * 9][0] * rsTarget * rsTarget * rsTarget * rsTarget;

						//rotation angles of the target group
						if (gr1 != refIndex) {
							// The reference slot has no angle entries, so its rotation columns are
							// left out. For other target slots, the shifted angle goes into the
							// factor that is inverted: rel becomes inverse(R(gr1 shifted)) *
							// R(gr2), or that inverse alone when gr2 is the reference. The
							// intrinsics come from kInvA, and the undistortion uses the base
							// divisor.
							double stepA6 = param[6 + gr1 * 9][0] * stepFactor;
							if (stepA6 == 0.0) {
								stepA6 = stepFactor / eps;
							}
							double dcTarget = 1.0 - param[4 + gr1 * 9][0] - param[5 + gr1 * 9][0];
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										// Only the angle entries are rewritten; the 1.0 entries
										// written by the selection are still in place. The Y and Z
										// factors are rewritten with gr1's unshifted angles,
										// because the selection left them holding gr2's angles.
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0] + stepA6);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0] + stepA6);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0] + stepA6);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0] + stepA6);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										// The scratch factors can be reused for gr2 here because
										// invRot already holds the product computed from them.
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0] + stepA6);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0] + stepA6);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0] + stepA6);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0] + stepA6);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							// hPA6 combines the shifted rel with unshifted intrinsics through
							// kInvA, so only the angle differs from the base mapping.
							double[][] hPA6 = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvA, null, false, false, true),
									null, false, false, true);
							// Sets alphaTarget to the unshifted target divisor, which it already
							// holds after the k2 block.
							alphaTarget = dcTarget + k1TermTarget + param[5 + gr1 * 9][0] * rsTarget * rsTarget * rsTarget * rsTarget;
							MatrixMath.multiplyVector(hPA6, xt1, xt2);
							double plusXA6 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double plusYA6 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0] - stepA6);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0] - stepA6);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0] - stepA6);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0] - stepA6);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0] - stepA6);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0] - stepA6);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0] - stepA6);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0] - stepA6);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvA, null, false, false, true),
									null, false, false, true), xt1, xt2);
							double minusXA6 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double minusYA6 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							// Column 6 of gr1's block. rel and rotX are left at the minus shift,
							// and the next block undoes that.
							jacobian[(offset + pt) * 2][6 + gr1 * 9] = (plusXA6 - minusXA6) / (2.0 * stepA6);
							jacobian[(offset + pt) * 2 + 1][6 + gr1 * 9] = (plusYA6 - minusYA6) / (2.0 * stepA6);

							// Y angle: rotX is rewritten with gr1's unshifted X angle to undo the
							// previous block, and only the Y entries carry the shift.
							double stepA7 = param[7 + gr1 * 9][0] * stepFactor;
							if (stepA7 == 0.0) {
								stepA7 = stepFactor / eps;
							}
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0] + stepA7);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0] + stepA7);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0] + stepA7);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0] + stepA7);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0] + stepA7);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0] + stepA7);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0] + stepA7);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0] + stepA7);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvA, null, false, false, true),
									null, false, false, true), xt1, xt2);
							double plusXA7 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double plusYA7 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0] - stepA7);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0] - stepA7);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0] - stepA7);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0] - stepA7);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0] - stepA7);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0] - stepA7);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0] - stepA7);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0] - stepA7);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvA, null, false, false, true),
									null, false, false, true), xt1, xt2);
							double minusXA7 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double minusYA7 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							jacobian[(offset + pt) * 2][7 + gr1 * 9] = (plusXA7 - minusXA7) / (2.0 * stepA7);
							jacobian[(offset + pt) * 2 + 1][7 + gr1 * 9] = (plusYA7 - minusYA7) / (2.0 * stepA7);

							// Z angle: the X and Y factors are rewritten unshifted, and only the Z
							// entries carry the shift. Afterwards rel holds a minus-shifted gr1,
							// which the source fx block rebuilds.
							double stepA8 = param[8 + gr1 * 9][0] * stepFactor;
							if (stepA8 == 0.0) {
								stepA8 = stepFactor / eps;
							}
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0] + stepA8);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0] + stepA8);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0] + stepA8);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0] + stepA8);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0] + stepA8);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0] + stepA8);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0] + stepA8);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0] + stepA8);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvA, null, false, false, true),
									null, false, false, true), xt1, xt2);
							double plusXA8 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double plusYA8 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0] - stepA8);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0] - stepA8);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0] - stepA8);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0] - stepA8);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0] - stepA8);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0] - stepA8);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0] - stepA8);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0] - stepA8);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvA, null, false, false, true),
									null, false, false, true), xt1, xt2);
							double minusXA8 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double minusYA8 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							jacobian[(offset + pt) * 2][8 + gr1 * 9] = (plusXA8 - minusXA8) / (2.0 * stepA8);
							jacobian[(offset + pt) * 2 + 1][8 + gr1 * 9] = (plusYA8 - minusYA8) / (2.0 * stepA8);
						}

						//partial derivative for fx of the source group
						double stepB0 = param[0 + gr2 * 9][0] * stepFactor;
						// Source intrinsics sit in k2 when gr2 is not the reference, and in k1 in
						// the swapped case. Besides the shift, this block rebuilds rel from
						// unshifted angles, because the target rotation blocks may have left it at
						// a minus shift. The minus run below reuses this rel.
						if (stepB0 == 0.0) {
							stepB0 = stepFactor / eps;
						}
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k2[0][0] = param[0 + gr2 * 9][0] + stepB0;
									rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
									double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
											DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true));
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(invRot,
											DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true), null, false, false,
											true);
								}
							} else {
								k2[0][0] = param[0 + gr2 * 9][0] + stepB0;
								rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
								rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true);
							}
						} else {
							k1[0][0] = param[0 + gr2 * 9][0] + stepB0;
							rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
							rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
							rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
							rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
							rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
							rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
							rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
							rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
							rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
							rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
							rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
							rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
							rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
									null, false, false, true));
						}
						SimpleMatrix kMatPB0 = new SimpleMatrix(k2).invert();
						double[][] kInvPB0 = DoubleArrays.fromSimpleMatrix(kMatPB0);
						MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvPB0, null, false, false, true), null,
								false, false, true), xt1, xt2);
						// The target side is unchanged in all source blocks, so every prediction
						// is undistorted with alphaTarget about gr1's center.
						double plusXB0 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double plusYB0 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k2[0][0] = param[0 + gr2 * 9][0] - stepB0;
								}
							} else {
								k2[0][0] = param[0 + gr2 * 9][0] - stepB0;
							}
						} else {
							k1[0][0] = param[0 + gr2 * 9][0] - stepB0;
						}
						SimpleMatrix kMatMB0 = new SimpleMatrix(k2).invert();
						double[][] kInvMB0 = DoubleArrays.fromSimpleMatrix(kMatMB0);
						MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvMB0, null, false, false, true), null,
								false, false, true), xt1, xt2);
						double minusXB0 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double minusYB0 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						jacobian[(offset + pt) * 2][0 + gr2 * 9] = (plusXB0 - minusXB0) / (2.0 * stepB0);
						jacobian[(offset + pt) * 2 + 1][0 + gr2 * 9] = (plusYB0 - minusYB0) / (2.0 * stepB0);

						//partial derivative for fy of the source group
						double stepB1 = param[1 + gr2 * 9][0] * stepFactor;
						// fy of the source: restores fx, then shifts [1][1] of the matrix that
						// holds gr2.
						if (stepB1 == 0.0) {
							stepB1 = stepFactor / eps;
						}
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k2[0][0] = param[0 + gr2 * 9][0];
									k2[1][1] = param[1 + gr2 * 9][0] + stepB1;
								}
							} else {
								k2[0][0] = param[0 + gr2 * 9][0];
								k2[1][1] = param[1 + gr2 * 9][0] + stepB1;
							}
						} else {
							k1[0][0] = param[0 + gr2 * 9][0];
							k1[1][1] = param[1 + gr2 * 9][0] + stepB1;
						}
						SimpleMatrix kMatPB1 = new SimpleMatrix(k2).invert();
						double[][] kInvPB1 = DoubleArrays.fromSimpleMatrix(kMatPB1);
						MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvPB1, null, false, false, true), null,
								false, false, true), xt1, xt2);
						double plusXB1 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double plusYB1 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k2[0][0] = param[0 + gr2 * 9][0];
									k2[1][1] = param[1 + gr2 * 9][0] - stepB1;
								}
							} else {
								k2[0][0] = param[0 + gr2 * 9][0];
								k2[1][1] = param[1 + gr2 * 9][0] - stepB1;
							}
						} else {
							k1[0][0] = param[0 + gr2 * 9][0];
							k1[1][1] = param[1 + gr2 * 9][0] - stepB1;
						}
						SimpleMatrix kMatMB1 = new SimpleMatrix(k2).invert();
						double[][] kInvMB1 = DoubleArrays.fromSimpleMatrix(kMatMB1);
						MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvMB1, null, false, false, true), null,
								false, false, true), xt1, xt2);
						double minusXB1 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double minusYB1 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						jacobian[(offset + pt) * 2][1 + gr2 * 9] = (plusXB1 - minusXB1) / (2.0 * stepB1);
						jacobian[(offset + pt) * 2 + 1][1 + gr2 * 9] = (plusYB1 - minusYB1) / (2.0 * stepB1);

						//partial derivative for cx of the source group
						double stepB2 = param[2 + gr2 * 9][0] * stepFactor;
						// cx of the source shifts both the camera matrix and the source distortion
						// center. The source offset, radius and factor are recomputed, and xt1 is
						// rebuilt with the shifted center. xt1 is left in its minus state
						// afterwards; later blocks rebuild it before use.
						if (stepB2 == 0.0) {
							stepB2 = stepFactor / eps;
						}
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k2[1][1] = param[1 + gr2 * 9][0];
									k2[0][2] = param[2 + gr2 * 9][0] + stepB2;
								}
							} else {
								k2[1][1] = param[1 + gr2 * 9][0];
								k2[0][2] = param[2 + gr2 * 9][0] + stepB2;
							}
						} else {
							k1[1][1] = param[1 + gr2 * 9][0];
							k1[0][2] = param[2 + gr2 * 9][0] + stepB2;
						}
						SimpleMatrix kMatPB2 = new SimpleMatrix(k2).invert();
						double[][] kInvPB2 = DoubleArrays.fromSimpleMatrix(kMatPB2);
						double[][] hPB2 = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvPB2, null, false, false, true),
								null, false, false, true);
						double x0PB2 = normPoints[tile][pt][0] - (param[2 + gr2 * 9][0] + stepB2);
						double rsPB2 = Math.sqrt(x0PB2 * x0PB2 + y0 * y0) / sizesB[tile];
						double alphaPB2 = dc2 + param[4 + gr2 * 9][0] * rsPB2 * rsPB2 + param[5 + gr2 * 9][0] * rsPB2 * rsPB2 * rsPB2 * rsPB2;
						xt1[0] = alphaPB2 * x0PB2 + (param[2 + gr2 * 9][0] + stepB2);
						xt1[1] = alphaPB2 * y0 + param[3 + gr2 * 9][0];
						MatrixMath.multiplyVector(hPB2, xt1, xt2);
						double plusXB2 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double plusYB2 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k2[1][1] = param[1 + gr2 * 9][0];
									k2[0][2] = param[2 + gr2 * 9][0] - stepB2;
								}
							} else {
								k2[1][1] = param[1 + gr2 * 9][0];
								k2[0][2] = param[2 + gr2 * 9][0] - stepB2;
							}
						} else {
							k1[1][1] = param[1 + gr2 * 9][0];
							k1[0][2] = param[2 + gr2 * 9][0] - stepB2;
						}
						SimpleMatrix kMatMB2 = new SimpleMatrix(k2).invert();
						double[][] kInvMB2 = DoubleArrays.fromSimpleMatrix(kMatMB2);
						double[][] hMB2 = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvMB2, null, false, false, true),
								null, false, false, true);
						double x0MB2 = normPoints[tile][pt][0] - (param[2 + gr2 * 9][0] - stepB2);
						double rsMB2 = Math.sqrt(x0MB2 * x0MB2 + y0 * y0) / sizesB[tile];
						double alphaMB2 = dc2 + param[4 + gr2 * 9][0] * rsMB2 * rsMB2 + param[5 + gr2 * 9][0] * rsMB2 * rsMB2 * rsMB2 * rsMB2;
						xt1[0] = alphaMB2 * x0MB2 + (param[2 + gr2 * 9][0] - stepB2);
						xt1[1] = alphaMB2 * y0 + param[3 + gr2 * 9][0];
						MatrixMath.multiplyVector(hMB2, xt1, xt2);
						double minusXB2 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double minusYB2 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						jacobian[(offset + pt) * 2][2 + gr2 * 9] = (plusXB2 - minusXB2) / (2.0 * stepB2);
						jacobian[(offset + pt) * 2 + 1][2 + gr2 * 9] = (plusYB2 - minusYB2) / (2.0 * stepB2);

						//partial derivative for cy of the source group
						double stepB3 = param[3 + gr2 * 9][0] * stepFactor;
						// cy of the source: restores cx, then shifts [1][2] together with the y
						// part of the source distortion center. x0Source is the unshifted x offset
						// and is reused by all later source blocks.
						if (stepB3 == 0.0) {
							stepB3 = stepFactor / eps;
						}
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k2[0][2] = param[2 + gr2 * 9][0];
									k2[1][2] = param[3 + gr2 * 9][0] + stepB3;
								}
							} else {
								k2[0][2] = param[2 + gr2 * 9][0];
								k2[1][2] = param[3 + gr2 * 9][0] + stepB3;
							}
						} else {
							k1[0][2] = param[2 + gr2 * 9][0];
							k1[1][2] = param[3 + gr2 * 9][0] + stepB3;
						}
						SimpleMatrix kMatPB3 = new SimpleMatrix(k2).invert();
						double[][] kInvPB3 = DoubleArrays.fromSimpleMatrix(kMatPB3);
						double[][] hPB3 = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvPB3, null, false, false, true),
								null, false, false, true);
						double x0Source = normPoints[tile][pt][0] - param[2 + gr2 * 9][0];
						double y0PB3 = normPoints[tile][pt][1] - (param[3 + gr2 * 9][0] + stepB3);
						double rsPB3 = Math.sqrt(x0Source * x0Source + y0PB3 * y0PB3) / sizesB[tile];
						double alphaPB3 = dc2 + param[4 + gr2 * 9][0] * rsPB3 * rsPB3 + param[5 + gr2 * 9][0] * rsPB3 * rsPB3 * rsPB3 * rsPB3;
						xt1[0] = alphaPB3 * x0Source + param[2 + gr2 * 9][0];
						xt1[1] = alphaPB3 * y0PB3 + (param[3 + gr2 * 9][0] + stepB3);
						MatrixMath.multiplyVector(hPB3, xt1, xt2);
						double plusXB3 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double plusYB3 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k2[0][2] = param[2 + gr2 * 9][0];
									k2[1][2] = param[3 + gr2 * 9][0] - stepB3;
								}
							} else {
								k2[0][2] = param[2 + gr2 * 9][0];
								k2[1][2] = param[3 + gr2 * 9][0] - stepB3;
							}
						} else {
							k1[0][2] = param[2 + gr2 * 9][0];
							k1[1][2] = param[3 + gr2 * 9][0] - stepB3;
						}
						SimpleMatrix kMatMB3 = new SimpleMatrix(k2).invert();
						double[][] kInvMB3 = DoubleArrays.fromSimpleMatrix(kMatMB3);
						double[][] hMB3 = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvMB3, null, false, false, true),
								null, false, false, true);
						double y0MB3 = normPoints[tile][pt][1] - (param[3 + gr2 * 9][0] - stepB3);
						double rsMB3 = Math.sqrt(x0Source * x0Source + y0MB3 * y0MB3) / sizesB[tile];
						double alphaMB3 = dc2 + param[4 + gr2 * 9][0] * rsMB3 * rsMB3
								+ param[5 + gr2 * 9][0] * rsMB3 * rsMB3 * rsMB3 * rsMB3;
						xt1[0] = alphaMB3 * x0Source + param[2 + gr2 * 9][0];
						xt1[1] = alphaMB3 * y0MB3 + (param[3 + gr2 * 9][0] - stepB3);
						MatrixMath.multiplyVector(hMB3, xt1, xt2);
						double minusXB3 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double minusYB3 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						jacobian[(offset + pt) * 2][3 + gr2 * 9] = (plusXB3 - minusXB3) / (2.0 * stepB3);
						jacobian[(offset + pt) * 2 + 1][3 + gr2 * 9] = (plusYB3 - minusYB3) / (2.0 * stepB3);

						//partial derivative for k1 of the source group
						double stepB4 = param[4 + gr2 * 9][0] * stepFactor;
						// k1 of the source changes only the factor applied to the source point. So
						// the entry shifted by the cy block is restored, and hB, built from
						// unshifted intrinsics, serves both runs. The source point moves by (rs^2
						// - 1) times its offset per unit of k1, so the column is zero at rs = 1.
						if (stepB4 == 0.0) {
							stepB4 = stepFactor / eps;
						}
						double constPB4 = 1.0 - (param[4 + gr2 * 9][0] + stepB4) - param[5 + gr2 * 9][0];
						if (gr2 != refIndex) {
							if (gr1 != refIndex) {
								if (gr1 != refIndex && gr2 != refIndex) {
									k2[1][2] = param[3 + gr2 * 9][0];
								}
							} else {
								k2[1][2] = param[3 + gr2 * 9][0];
							}
						} else {
							k1[1][2] = param[3 + gr2 * 9][0];
						}
						// kInvB holds all source intrinsics unshifted, and the source rotation
						// blocks reuse it.
						SimpleMatrix kMatB = new SimpleMatrix(k2).invert();
						double[][] kInvB = DoubleArrays.fromSimpleMatrix(kMatB);
						double[][] hB = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvB, null, false, false, true),
								null, false, false, true);
						double y0Source = normPoints[tile][pt][1] - param[3 + gr2 * 9][0];
						double rsSource = Math.sqrt(x0Source * x0Source + y0Source * y0Source) / sizesB[tile];
						double k1TermPB4 = (param[4 + gr2 * 9][0] + stepB4) * rsSource * rsSource;
						double k2TermSource = param[5 + gr2 * 9][0] * rsSource * rsSource * rsSource * rsSource;
						double alphaPB4 = constPB4 + k1TermPB4 + k2TermSource;
						xt1[0] = alphaPB4 * x0Source + param[2 + gr2 * 9][0];
						xt1[1] = alphaPB4 * y0Source + param[3 + gr2 * 9][0];
						MatrixMath.multiplyVector(hB, xt1, xt2);
						double plusXB4 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double plusYB4 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						double alphaMB4 = 1.0 - (param[4 + gr2 * 9][0] - stepB4) - param[5 + gr2 * 9][0]
								+ (param[4 + gr2 * 9][0] - stepB4) * rsSource * rsSource + k2TermSource;
						xt1[0] = alphaMB4 * x0Source + param[2 + gr2 * 9][0];
						xt1[1] = alphaMB4 * y0Source + param[3 + gr2 * 9][0];
						MatrixMath.multiplyVector(hB, xt1, xt2);
						double minusXB4 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double minusYB4 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						jacobian[(offset + pt) * 2][4 + gr2 * 9] = (plusXB4 - minusXB4) / (2.0 * stepB4);
						jacobian[(offset + pt) * 2 + 1][4 + gr2 * 9] = (plusYB4 - minusYB4) / (2.0 * stepB4);

						//partial derivative for k2 of the source group
						double stepB5 = param[5 + gr2 * 9][0] * stepFactor;
						// k2 of the source follows the same scheme, with slope rs^4 - 1 in the
						// factor. k1TermSource keeps k1 at its unshifted value.
						if (stepB5 == 0.0) {
							stepB5 = stepFactor / eps;
						}
						double constPB5 = 1.0 - param[4 + gr2 * 9][0] - (param[5 + gr2 * 9][0] + stepB5);
						double k1TermSource = param[4 + gr2 * 9][0] * rsSource * rsSource;
						double alphaPB5 = constPB5 + k1TermSource + (param[5 + gr2 * 9][0] + stepB5) * rsSource * rsSource * rsSource * rsSource;
						xt1[0] = alphaPB5 * x0Source + param[2 + gr2 * 9][0];
						xt1[1] = alphaPB5 * y0Source + param[3 + gr2 * 9][0];
						MatrixMath.multiplyVector(hB, xt1, xt2);
						double plusXB5 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double plusYB5 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						double alphaMB5 = 1.0 - param[4 + gr2 * 9][0] - (param[5 + gr2 * 9][0] - stepB5) + k1TermSource
								+ (param[5 + gr2 * 9][0] - stepB5) * rsSource * rsSource * rsSource * rsSource;
						xt1[0] = alphaMB5 * x0Source + param[2 + gr2 * 9][0];
						xt1[1] = alphaMB5 * y0Source + param[3 + gr2 * 9][0];
						MatrixMath.multiplyVector(hB, xt1, xt2);
						double minusXB5 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
						double minusYB5 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
						jacobian[(offset + pt) * 2][5 + gr2 * 9] = (plusXB5 - minusXB5) / (2.0 * stepB5);
						jacobian[(offset + pt) * 2 + 1][5 + gr2 * 9] = (plusYB5 - minusYB5) / (2.0 * stepB5);

						//rotation angles of the source group
						if (gr2 != refIndex) {
							// The reference slot has no angles. For other source slots, the
							// shifted angle goes into the factor that is not inverted:
							// inverse(R(gr1)) * R(gr2 shifted), or R(gr2 shifted) alone when gr1
							// is the reference. The intrinsics come from kInvB, and the
							// undistortion uses alphaTarget.
							double stepB6 = param[6 + gr2 * 9][0] * stepFactor;
							if (stepB6 == 0.0) {
								stepB6 = stepFactor / eps;
							}
							double dcSource = 1.0 - param[4 + gr2 * 9][0] - param[5 + gr2 * 9][0];
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										// gr1's factors are rewritten with unshifted angles to
										// clear whatever the last block left. They are then
										// inverted before the scratch arrays are reused for gr2.
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0] + stepB6);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0] + stepB6);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0] + stepB6);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0] + stepB6);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0] + stepB6);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0] + stepB6);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0] + stepB6);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0] + stepB6);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							double[][] hPB6 = DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvB, null, false, false, true),
									null, false, false, true);
							// xt1 still holds the minus state from the k2 block, so it is rebuilt
							// here from the unshifted source factor. The Y and Z blocks keep this
							// xt1.
							double alphaSource = dcSource + k1TermSource + param[5 + gr2 * 9][0] * rsSource * rsSource * rsSource * rsSource;
							xt1[0] = alphaSource * x0Source + param[2 + gr2 * 9][0];
							xt1[1] = alphaSource * y0Source + param[3 + gr2 * 9][0];
							MatrixMath.multiplyVector(hPB6, xt1, xt2);
							double plusXB6 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double plusYB6 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0] - stepB6);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0] - stepB6);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0] - stepB6);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0] - stepB6);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0] - stepB6);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0] - stepB6);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0] - stepB6);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0] - stepB6);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvB, null, false, false, true),
									null, false, false, true), xt1, xt2);
							double minusXB6 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double minusYB6 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							// Column 6 of gr2's block. The Y and Z blocks that follow undo this
							// shift by rewriting gr2's X entries unshifted.
							jacobian[(offset + pt) * 2][6 + gr2 * 9] = (plusXB6 - minusXB6) / (2.0 * stepB6);
							jacobian[(offset + pt) * 2 + 1][6 + gr2 * 9] = (plusYB6 - minusYB6) / (2.0 * stepB6);

							// Y angle of the source: only the Y entries of gr2's factor carry the
							// shift.
							double stepB7 = param[7 + gr2 * 9][0] * stepFactor;
							if (stepB7 == 0.0) {
								stepB7 = stepFactor / eps;
							}
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0] + stepB7);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0] + stepB7);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0] + stepB7);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0] + stepB7);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0] + stepB7);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0] + stepB7);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0] + stepB7);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0] + stepB7);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvB, null, false, false, true),
									null, false, false, true), xt1, xt2);
							double plusXB7 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double plusYB7 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0] - stepB7);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0] - stepB7);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0] - stepB7);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0] - stepB7);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0] - stepB7);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0] - stepB7);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0] - stepB7);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0] - stepB7);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0]);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0]);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0]);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvB, null, false, false, true),
									null, false, false, true), xt1, xt2);
							double minusXB7 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double minusYB7 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							jacobian[(offset + pt) * 2][7 + gr2 * 9] = (plusXB7 - minusXB7) / (2.0 * stepB7);
							jacobian[(offset + pt) * 2 + 1][7 + gr2 * 9] = (plusYB7 - minusYB7) / (2.0 * stepB7);

							// Z angle of the source. After it, the pair is done, and the next
							// pair's selection restores every shared matrix.
							double stepB8 = param[8 + gr2 * 9][0] * stepFactor;
							if (stepB8 == 0.0) {
								stepB8 = stepFactor / eps;
							}
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0] + stepB8);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0] + stepB8);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0] + stepB8);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0] + stepB8);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0] + stepB8);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0] + stepB8);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0] + stepB8);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0] + stepB8);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvB, null, false, false, true),
									null, false, false, true), xt1, xt2);
							double plusXB8 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double plusYB8 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							if (gr2 != refIndex) {
								if (gr1 != refIndex) {
									if (gr1 != refIndex && gr2 != refIndex) {
										rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
										rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
										rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
										double[][] invRot = DoubleArrays.invert(DoubleArrays.multiply(rotZ,
												DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true));
										rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
										rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
										rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
										rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
										rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
										rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
										rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0] - stepB8);
										rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0] - stepB8);
										rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0] - stepB8);
										rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0] - stepB8);
										rel = DoubleArrays.multiply(invRot,
												DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
												null, false, false, true), null, false,
												false, true);
									}
								} else {
									rotX[1][1] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[2][2] = Math.cos(param[6 + gr2 * 9][0]);
									rotX[1][2] = Math.sin(param[6 + gr2 * 9][0]);
									rotX[2][1] = -Math.sin(param[6 + gr2 * 9][0]);
									rotY[0][0] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[2][2] = Math.cos(param[7 + gr2 * 9][0]);
									rotY[0][2] = -Math.sin(param[7 + gr2 * 9][0]);
									rotY[2][0] = Math.sin(param[7 + gr2 * 9][0]);
									rotZ[0][0] = Math.cos(param[8 + gr2 * 9][0] - stepB8);
									rotZ[1][1] = Math.cos(param[8 + gr2 * 9][0] - stepB8);
									rotZ[0][1] = Math.sin(param[8 + gr2 * 9][0] - stepB8);
									rotZ[1][0] = -Math.sin(param[8 + gr2 * 9][0] - stepB8);
									rel = DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
											null, false, false, true);
								}
							} else {
								rotX[1][1] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[2][2] = Math.cos(param[6 + gr1 * 9][0]);
								rotX[1][2] = Math.sin(param[6 + gr1 * 9][0]);
								rotX[2][1] = -Math.sin(param[6 + gr1 * 9][0]);
								rotY[0][0] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[2][2] = Math.cos(param[7 + gr1 * 9][0]);
								rotY[0][2] = -Math.sin(param[7 + gr1 * 9][0]);
								rotY[2][0] = Math.sin(param[7 + gr1 * 9][0]);
								rotZ[0][0] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[1][1] = Math.cos(param[8 + gr1 * 9][0]);
								rotZ[0][1] = Math.sin(param[8 + gr1 * 9][0]);
								rotZ[1][0] = -Math.sin(param[8 + gr1 * 9][0]);
								rel = DoubleArrays.invert(DoubleArrays.multiply(rotZ, DoubleArrays.multiply(rotX, rotY, null, false, false, true),
										null, false, false, true));
							}
							MatrixMath.multiplyVector(DoubleArrays.multiply(k1, DoubleArrays.multiply(rel, kInvB, null, false, false, true),
									null, false, false, true), xt1, xt2);
							double minusXB8 = (xt2[0] - param[2 + gr1 * 9][0]) / alphaTarget + param[2 + gr1 * 9][0];
							double minusYB8 = (xt2[1] - param[3 + gr1 * 9][0]) / alphaTarget + param[3 + gr1 * 9][0];
							jacobian[(offset + pt) * 2][8 + gr2 * 9] = (plusXB8 - minusXB8) / (2.0 * stepB8);
							jacobian[(offset + pt) * 2 + 1][8 + gr2 * 9] = (plusYB8 - minusYB8) / (2.0 * stepB8);
						}
					}
					// offset moves past this row's pairs, which keeps the Jacobian rows aligned
					// with the residual rows.
					offset += normPoints[tile].length;
				}
				if (isCancelled()) {
					return null;
				}

				//gradient, Gauss-Newton approximation of the Hessian and the steepest descent (Cauchy) step
				double[][] jT = DoubleArrays.transpose(jacobian);
				// The residuals are observed minus predicted, and the Jacobian is taken of the
				// prediction. So gradient = J^T r is the negative of the cost gradient and points
				// downhill. This sign is why the update subtracts stepVec, and why the predicted
				// reduction is -s.g - 0.5 s'Hs.
				double[][] gradient = DoubleArrays.multiply(jT, residuals, null, false, false, true);
				double[][] gradientT = DoubleArrays.transpose(gradient);
				double[][] gradNormSq = DoubleArrays.multiply(gradientT, gradient, null, false, false, true);
				// jtj is built once per iteration and serves as the curvature matrix in three
				// places: the Cauchy length, the Newton step and the predicted reduction.
				double[][] jtj = DoubleArrays.multiply(jacobian, null, jT, true, false, true);
				double[][] gtHg = DoubleArrays.multiply(gradientT, DoubleArrays.multiply(jtj, gradient, null, false, false, true),
						null, false, false, true);
				double[][] steepest = new double[param.length][1];
				for (int k = 0; k < param.length; k++) {
					// Cauchy point: steepest = -(g.g / g'Hg) g. For example, g.g = 4 and g'Hg = 8
					// give a factor of 0.5, so with |g| = 2 the length of steepest is 1. It lies
					// along -g, which is uphill for this sign of g, and becomes downhill once it
					// is subtracted from param. If g'Hg is 0, the factor is not finite.
					steepest[k][0] = -(gradNormSq[0][0] / gtHg[0][0]) * gradient[k][0];
				}
				double steepestNorm = GeometryUtils.norm(steepest);
				// A 0/1 flag. 0 makes the step use the gradient direction alone.
				int invertible = 1;
				// A null result is read as a singular matrix. In that case no Newton point exists,
				// and the dogleg reduces to the gradient leg.
				double[][] jtjInv = DoubleArrays.invert(jtj);
				if (jtjInv == null) {
					invertible = 0;
				}

				//dogleg step inside the trust region
				double[][] stepVec = new double[param.length][1];
				if (invertible == 0) {
					if (isCancelled()) {
						return null;
					}
					// !(a >= b) is also true when steepestNorm is NaN, so a NaN norm takes this
					// first branch. A Cauchy step shorter than delta is used whole.
					if (!(steepestNorm >= delta)) {
						double factor = 1.0;
						for (int k = 0; k < param.length; k++) {
							stepVec[k][0] = factor * steepest[k][0];
						}
					} else {
						// A Cauchy step longer than the region is cut to length delta. For
						// example, a norm of 0.004 with delta 0.001 gives a factor of 0.25.
						double factor = delta / steepestNorm;
						for (int k = 0; k < param.length; k++) {
							stepVec[k][0] = factor * steepest[k][0];
						}
					}
				} else {
					// newton = -inverse(H) g, the Gauss-Newton step, with the same sign convention
					// as steepest.
					double[][] newton = DoubleArrays.multiply(jtjInv, gradient, null, false, false, true);
					for (int k = 0; k < param.length; k++) {
						newton[k][0] = -newton[k][0];
					}
					if (isCancelled()) {
						return null;
					}
					if (!(steepestNorm >= delta)) {
						// toNewton is the second dogleg leg, from the Cauchy point to the Newton
						// point.
						double[][] toNewton = new double[param.length][1];
						for (int k = 0; k < param.length; k++) {
							toNewton[k][0] = newton[k][0] - steepest[k][0];
						}
						// The fraction taken along the leg is the leftover radius divided by
						// |toNewton|, capped at 1 (dogStep 2). For example, delta = 0.001,
						// |steepest| = 0.0004 and |toNewton| = 0.0012 give dogStep 1.5, a step
						// halfway along the leg. A leg shorter than the leftover radius gives the
						// full Newton step.
						double dogStep = (delta - steepestNorm) / GeometryUtils.norm(toNewton) + 1.0;
						if (dogStep > 2.0) {
							dogStep = 2.0;
						}
						for (int k = 0; k < param.length; k++) {
							stepVec[k][0] = steepest[k][0] + (dogStep - 1.0) * toNewton[k][0];
						}
					} else {
						// When the Cauchy point lies outside the region, the step is the gradient
						// direction cut to length delta, the same as when jtj is singular.
						double factor = delta / steepestNorm;
						for (int k = 0; k < param.length; k++) {
							stepVec[k][0] = factor * steepest[k][0];
						}
					}
				}

				//predicted reduction of the quadratic model
				double[][] stepT = DoubleArrays.transpose(stepVec);
				double[][] stepDotGrad = DoubleArrays.multiply(stepT, gradient, null, false, false, true);
				double[][] stepHStep = DoubleArrays.multiply(stepT, DoubleArrays.multiply(jtj, stepVec, null, false, false, true),
						null, false, false, true);
				// The reduction that the quadratic model expects for param - stepVec. The ratio
				// below compares the true drop in cost with it; the factor 0.5 matches the 0.5 in
				// computeCost.
				double predicted = -stepDotGrad[0][0] - 0.5 * stepHStep[0][0];
				double[][] newParam = new double[param.length][param[0].length];
				for (int k = 0; k < stepVec.length; k++) {
					// Subtracts stepVec, which with this sign of the gradient moves param
					// downhill. param itself is replaced only when the step is accepted.
					newParam[k][0] = param[k][0] - stepVec[k][0];
				}
				if (isCancelled()) {
					return null;
				}
				// ratio = (cost before - cost after) / predicted, with both costs from
				// computeCost. For example, an actual drop of 0.9e-6 against a predicted 1.0e-6
				// gives 0.9, which is accepted and doubles delta.
				double ratio = (computeCost(normPoints, normPoints2, param, sizesA, sizesB, obs, indexes, refIndex)
						- computeCost(normPoints, normPoints2, newParam, sizesA, sizesB, obs, indexes, refIndex)) / predicted;
				// A step is rejected when ratio is 0.25 or less, or NaN; param stays and delta is
				// quartered. From 0.001 the radii run 2.5e-4, 6.25e-5, 1.5625e-5, 3.90625e-6 and
				// 9.765625e-7, so five rejections in a row end the loop.
				if (!(ratio > 0.25)) {
					ConsoleWindow.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration "
							+ iter + " decreasing trust region size");
					delta /= 4.0;
					if (delta < 1e-06) {
						ConsoleWindow.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration "
								+ iter + " convergence criterium reached");
						break;
					}
				} else {
					//the new function point is acceptable
					rms = computeRmsError(normPoints, normPoints2, newParam, sizesA, sizesB, obs, indexes, refIndex);
					if (ratio > 0.75) {
						delta *= 2.0;
					}
					// rms is in normalized units, so dividing it by scale prints pixels; for
					// example, 0.0005 / 0.0005 = 1 px.
					ConsoleWindow.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration "
							+ iter + " RMS " + TalbeVik.numberFormat.format(rms / scale));
					// rms was computed for newParam before this swap, so rmsOld and rms compare
					// the old fit with the new one.
					param = newParam;
					// Relative change test: rmsOld = 0.001000 and rms = 0.000999995 give 5e-6,
					// which is below 1e-5, so the loop stops. If rms is exactly 0, the test
					// becomes 0/0, which fails the comparison, and the loop goes on.
					if (Math.abs((rms - rmsOld) / rms) < 1e-05) {
						ConsoleWindow.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration "
								+ iter + " convergence criterium reached");
						break;
					}
				}
			}

			//undo the normalization
			double[][] parameters = new double[param.length][1];
			// The sizes go back to pixels, so that the final RMS and groupScale are in the
			// original image units.
			for (int ii = 0; ii < normPoints.length; ii++) {
				sizesA[ii] /= scale;
				sizesB[ii] /= scale;
			}
			for (int ii = 0; ii < groups; ii++) {
				// Focal lengths and principal points are divided by scale to return to pixels. The
				// radial terms act on the ratio rs and stay as they are.
				parameters[0 + ii * 9][0] = param[0 + ii * 9][0] / scale;
				parameters[1 + ii * 9][0] = param[1 + ii * 9][0] / scale;
				parameters[2 + ii * 9][0] = param[2 + ii * 9][0] / scale;
				parameters[3 + ii * 9][0] = param[3 + ii * 9][0] / scale;
				parameters[4 + ii * 9][0] = param[4 + ii * 9][0];
				parameters[5 + ii * 9][0] = param[5 + ii * 9][0];
				// Angles are copied for every slot except the last, which matches the packing
				// where the reference slot, with no angles, comes last. The angle entries of a
				// skipped slot stay 0 in parameters.
				if (ii != groups - 1) {
					parameters[6 + ii * 9][0] = param[6 + ii * 9][0];
					parameters[7 + ii * 9][0] = param[7 + ii * 9][0];
					parameters[8 + ii * 9][0] = param[8 + ii * 9][0];
				}
			}

			double[][][] xyA = new double[obs.length][][];
			double[][][] xyB = new double[obs.length][][];
			for (int ii = 0; ii < obs.length; ii++) {
				xyA[ii] = (double[][]) obs[ii][6];
				xyB[ii] = (double[][]) obs[ii][7];
			}
			// Scores the pixel-unit parameters on the raw points of columns [6] and [7] with pixel
			// sizes, so finalRms is in pixels. rs is the same ratio as before, so the distortion
			// terms carry over unchanged.
			double finalRms = computeRmsError(xyA, xyB, parameters, sizesA, sizesB, obs, indexes, refIndex);

			//update values
			Object[] ret = new Object[5];
			// The output arrays are indexed by group id, from 0 to arraySize, not by slot.
			double[][] param2 = new double[arraySize + 1][];
			double[][][] camMat = new double[arraySize + 1][3][3];
			double[][][] rotMatrix = new double[arraySize + 1][3][3];
			for (int ii = 0; ii <= arraySize; ii++) {
				if (indexes[ii] != 0) {
					// groupScale is the pixel diagonal of the first row that names this id: sizes
					// [2], [3] when the id is in column [0], and [4], [5] when it is in column
					// [1]. It stays -1.0 if no row names the id.
					double groupScale = -1.0;
					for (int ii1 = 0; ii1 < obs.length; ii1++) {
						if (((Integer) obs[ii1][0]).intValue() == ii) {
							groupScale = sizesB[ii1];
							break;
						}
						if (((Integer) obs[ii1][1]).intValue() == ii) {
							groupScale = sizesA[ii1];
							break;
						}
					}
					int ii2 = indexes[ii] - 1;		//0-based index
					// Result row layout: [0] and [1] hold the principal point in pixels, [2] the
					// constant 1 - k1 - k2, [4] k1, [6] k2, [9] the pixel diagonal and [10] the
					// id; [3], [5], [7] and [8] stay 0. The radial terms read from param equal
					// those in parameters, because they were never scaled.
					param2[ii] = new double[11];
					param2[ii][0] = parameters[2 + ii2 * 9][0];
					param2[ii][1] = parameters[3 + ii2 * 9][0];
					param2[ii][2] = 1.0 - parameters[4 + ii2 * 9][0] - parameters[5 + ii2 * 9][0];			//distortion constants
					param2[ii][4] = param[4 + ii2 * 9][0];
					param2[ii][6] = param[5 + ii2 * 9][0];
					param2[ii][9] = groupScale;
					param2[ii][10] = ii;
					camMat[ii][0][0] = parameters[0 + ii2 * 9][0];
					camMat[ii][1][1] = parameters[1 + ii2 * 9][0];
					camMat[ii][2][2] = 1.0;
					camMat[ii][0][2] = parameters[2 + ii2 * 9][0];
					camMat[ii][1][2] = parameters[3 + ii2 * 9][0];
					// The reference rotation is not estimated, so the caller's matrix from r is
					// returned as the same object, possibly null. Every other rotation is rebuilt
					// from the fitted angles by fromEulerAngles, the counterpart of the
					// toEulerAngles call that seeded them.
					if (ii2 == refIndex) {
						rotMatrix[ii] = r[ii];
					} else {
						double[] rotations = new double[3];
						rotations[0] = parameters[6 + ii2 * 9][0];
						rotations[1] = parameters[7 + ii2 * 9][0];
						rotations[2] = parameters[8 + ii2 * 9][0];
						double[][] rotMat = RotationMath.fromEulerAngles(rotations);
						rotMatrix[ii] = rotMat;
					}
				} else {
					// Ids that take part in no row get the default entries for their result row
					// and pass their camera and rotation matrices through unchanged.
					param2[ii] = new double[11];
					param2[ii][0] = PointTransformer.defaults[0];
					param2[ii][1] = PointTransformer.defaults[1];
					param2[ii][2] = PointTransformer.defaults[2];
					param2[ii][4] = PointTransformer.defaults[4];
					param2[ii][6] = PointTransformer.defaults[6];
					param2[ii][9] = PointTransformer.defaults[9];
					param2[ii][10] = ii;
					camMat[ii] = m[ii];
					rotMatrix[ii] = r[ii];
				}
			}
			// ret[3] and ret[4] are autoboxed to Double and Integer, so callers must cast them to
			// those types.
			ret[0] = param2;
			ret[1] = camMat;
			ret[2] = rotMatrix;
			ret[3] = finalRms;
			ret[4] = pointCount;
			return ret;
		}

		//not enough points for the number of unknowns
		Object[] ret = new Object[5];
		// Result when the pairs do not exceed the unknowns: there are no matrices, and the RMS is
		// reported as the fixed value 99999.0.
		double[][] param2 = new double[arraySize + 1][];
		for (int ii = 0; ii <= arraySize; ii++) {
			// Every row is the same PointTransformer.defaults array object. A write to one row
			// through the result changes all rows, and the shared defaults with them.
			param2[ii] = PointTransformer.defaults;
		}
		ret[0] = param2;
		ret[1] = null;
		ret[2] = null;
		ret[3] = 99999.0;
		ret[4] = pointCount;
		return ret;
	}

/*************************************************/
/*               PRIVATE METHODS                 */
/*************************************************/

    // Each frame type owns 9 consecutive parameters: fx, fy, cx, cy, k1, k2, rotX, rotY, rotZ.
    private double computeRmsError( double[][][] template1Positions, double[][][] template2Positions, double[][] parameters,
				         double[] thetas2,      double[] thetas1,      Object [][]observations, int [] frameTypes, int freeFrame )
        {
			
            // Recomputes the residuals of the main loop for a given parameter vector and returns
            // sqrt(sum of squared point errors / number of pairs), in the units of its inputs.
            // template1 is column [6], template2 is column [7], thetas1 holds the sizes of column
            // [0]'s frame and thetas2 those of column [1]'s frame. frameTypes is the id-to-slot
            // map, and freeFrame is the reference slot. The scratch matrices are local, so calls
            // leave the main loop's matrices alone.
            double [][]K1=new double[3][3]; 
            double [][]K2=new double[3][3];
            double []x1=new double[2];
            double []x2=new double[2];
           
            int numObservations = 0;
            double sum = 0.0;
            
            // r2 is the X factor, r1 the Y factor and r3 the Z factor. Rotations are composed as
            // r3 * (r2 * r1), the same order as in the main loop.
            double [][]r1=new double[3][3];
                        double [][]r2=new double[3][3];
                        double [][]r3=new double[3][3];
			double [][]R1=null;

                int t1,t2;
                double rd1,rd2,d,xd1,yd1,xd2,yd2;
            for(int i=0; i<template1Positions.length; i++ )
                {
                    // t2 is the slot of column [1] (gr1 in the main loop), and t1 is the slot of
                    // column [0] (gr2).
                    t2=frameTypes[(int)((Integer)observations[i][1]).intValue()]-1;
                    t1=frameTypes[(int)((Integer)observations[i][0]).intValue()]-1;
		   			       
                    // Column [0] is the reference: K1 comes from t1, K2 from t2, and the rotation
                    // is the inverse of t2's. This matches the swapped case of the main loop.
                    if(t1==freeFrame)
                        {
			  
                            K1[0][0]=parameters[0+t1*9][0];
                            K1[1][1]=parameters[1+t1*9][0];
                            K1[2][2]=1.0;
                            K1[0][2]=parameters[2+t1*9][0];
                            K1[1][2]=parameters[3+t1*9][0]; 
			   
                            K2[0][0]=parameters[0+t2*9][0];
                            K2[1][1]=parameters[1+t2*9][0];
                            K2[2][2]=1.0;
                            K2[0][2]=parameters[2+t2*9][0];
                            K2[1][2]=parameters[3+t2*9][0];
                           
                            r2[0][0]=1.0;
                            r2[1][1]=Math.cos(parameters[6+t2*9][0]);
                            r2[2][2]=Math.cos(parameters[6+t2*9][0]);
                            r2[1][2]=Math.sin(parameters[6+t2*9][0]);
                            r2[2][1]=-Math.sin(parameters[6+t2*9][0]);
		      
                            r1[1][1]=1.0;
                            r1[0][0]=Math.cos(parameters[7+t2*9][0]);
                            r1[2][2]=Math.cos(parameters[7+t2*9][0]);
                            r1[0][2]=-Math.sin(parameters[7+t2*9][0]);
                            r1[2][0]=Math.sin(parameters[7+t2*9][0]);
		   
                            r3[2][2]=1.0;
                            r3[0][0]=Math.cos(parameters[8+t2*9][0]);
                            r3[1][1]=Math.cos(parameters[8+t2*9][0]);
                            r3[0][1]=Math.sin(parameters[8+t2*9][0]);
                            r3[1][0]=-Math.sin(parameters[8+t2*9][0]);
		      
                            R1=MatrixUtils.invert(MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true));
		   	
                        }
                    else
                        {
                            // Column [1] is the reference: K1 comes from t2, K2 from t1, and R1 is
                            // t1's rotation itself.
                            if(t2==freeFrame)
                                {
			  
                                    K1[0][0]=parameters[0+t2*9][0];
                                    K1[1][1]=parameters[1+t2*9][0];
                                    K1[2][2]=1.0;
                                    K1[0][2]=parameters[2+t2*9][0];
                                    K1[1][2]=parameters[3+t2*9][0]; 
                                    K2[0][0]=parameters[0+t1*9][0];
                                    K2[1][1]=parameters[1+t1*9][0];
                                    K2[2][2]=1.0;
                                    K2[0][2]=parameters[2+t1*9][0];
                                    K2[1][2]=parameters[3+t1*9][0];
                                     
                                    r2[0][0]=1.0;
                                    r2[1][1]=Math.cos(parameters[6+t1*9][0]);
                                    r2[2][2]=Math.cos(parameters[6+t1*9][0]);
			   
                                    r2[1][2]=Math.sin(parameters[6+t1*9][0]);
                                    r2[2][1]=-Math.sin(parameters[6+t1*9][0]);
		      
                                    r1[1][1]=1.0;
                                    r1[0][0]=Math.cos(parameters[7+t1*9][0]);
                                    r1[2][2]=Math.cos(parameters[7+t1*9][0]);
                                    r1[0][2]=-Math.sin(parameters[7+t1*9][0]);
                                    r1[2][0]=Math.sin(parameters[7+t1*9][0]);
		   
                                    r3[2][2]=1.0;
                                    r3[0][0]=Math.cos(parameters[8+t1*9][0]);
                                    r3[1][1]=Math.cos(parameters[8+t1*9][0]);
                                    r3[0][1]=Math.sin(parameters[8+t1*9][0]);
                                    r3[1][0]=-Math.sin(parameters[8+t1*9][0]);
		      
                                    R1=(MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true));
                                }
                            else
                                {
				  
                                    // Neither side is the reference: R1 = inverse(R(t2)) * R(t1).
                                    // Each frame's rotation is relative to the reference, whose
                                    // own rotation does not appear.
                                    K1[0][0]=parameters[0+t2*9][0];
                                    K1[1][1]=parameters[1+t2*9][0];
                                    K1[2][2]=1.0;
                                    K1[0][2]=parameters[2+t2*9][0];
                                    K1[1][2]=parameters[3+t2*9][0]; 
			   
                                    K2[0][0]=parameters[0+t1*9][0];
                                    K2[1][1]=parameters[1+t1*9][0];
                                    K2[2][2]=1.0;
                                    K2[0][2]=parameters[2+t1*9][0];
                                    K2[1][2]=parameters[3+t1*9][0];
			    		    
                                    r2[0][0]=1.0;
                                    r2[1][1]=Math.cos(parameters[6+t2*9][0]);
                                    r2[2][2]=Math.cos(parameters[6+t2*9][0]);
                                    r2[1][2]=Math.sin(parameters[6+t2*9][0]);
                                    r2[2][1]=-Math.sin(parameters[6+t2*9][0]);
		      
                                    r1[1][1]=1.0;
                                    r1[0][0]=Math.cos(parameters[7+t2*9][0]);
                                    r1[2][2]=Math.cos(parameters[7+t2*9][0]);
                                    r1[0][2]=-Math.sin(parameters[7+t2*9][0]);
                                    r1[2][0]=Math.sin(parameters[7+t2*9][0]);
		   
                                    r3[2][2]=1.0;
                                    r3[0][0]=Math.cos(parameters[8+t2*9][0]);
                                    r3[1][1]=Math.cos(parameters[8+t2*9][0]);
                                    r3[0][1]=Math.sin(parameters[8+t2*9][0]);
                                    r3[1][0]=-Math.sin(parameters[8+t2*9][0]);
		      
                                    // RR1 holds t2's inverted rotation before the scratch factors
                                    // are refilled with t1's angles.
                                    double [][]RR1=MatrixUtils.invert(MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true));
							    
                                    r2[0][0]=1.0;
                                    r2[1][1]=Math.cos(parameters[6+t1*9][0]);
                                    r2[2][2]=Math.cos(parameters[6+t1*9][0]);
                                    r2[1][2]=Math.sin(parameters[6+t1*9][0]);
                                    r2[2][1]=-Math.sin(parameters[6+t1*9][0]);
			     
                                    r1[1][1]=1.0;
                                    r1[0][0]=Math.cos(parameters[7+t1*9][0]);
                                    r1[2][2]=Math.cos(parameters[7+t1*9][0]);
                                    r1[0][2]=-Math.sin(parameters[7+t1*9][0]);
                                    r1[2][0]=Math.sin(parameters[7+t1*9][0]);
				  
                                    r3[2][2]=1.0;
                                    r3[0][0]=Math.cos(parameters[8+t1*9][0]);
                                    r3[1][1]=Math.cos(parameters[8+t1*9][0]);
                                    r3[0][1]=Math.sin(parameters[8+t1*9][0]);
                                    r3[1][0]=-Math.sin(parameters[8+t1*9][0]);
			     
                                    R1=MatrixUtils.multiply(RR1,MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true),null,false,false,true);
				  				
                                }
                        }

		   
                    // Pt is the inverse of K2. The homography is built from it as K1 * R1 * Pt,
                    // the same as h in the main loop.
                    SimpleMatrix Pt=(new SimpleMatrix(K2)).invert();
		   
                    // homography mapping points of frame type t1 to frame type t2
                    double [][]H=MatrixUtils.multiply(K1,MatrixUtils.multiply(R1,MatrixUtils.toArray(Pt),null,false,false,true),null,false,false,true);
		   
                    for(int j=0; j<template1Positions[i].length; j++){
				
                            // The distortion on the column [0] point uses t1's center and terms,
                            // with the radius divided by thetas1. It is the same factor as alpha
                            // in the main loop.
                            xd1=(template1Positions[i][j][0]-parameters[2+t1*9][0]);
                            yd1=(template1Positions[i][j][1]-parameters[3+t1*9][0]);
                            rd1=Math.sqrt(xd1*xd1+yd1*yd1)/thetas1[i];

                            d=(1.0-parameters[4+9*t1][0]-parameters[5+9*t1][0]+parameters[4+9*t1][0]*rd1*rd1+parameters[5+9*t1][0]*rd1*rd1*rd1*rd1);
			
                            x1[0]=d*xd1+parameters[2+t1*9][0];
                            x1[1]=d*yd1+parameters[3+t1*9][0];
                           
                            xd2=(template2Positions[i][j][0]-parameters[2+t2*9][0]);
                            yd2=(template2Positions[i][j][1]-parameters[3+t2*9][0]);
                            rd2=Math.sqrt(xd2*xd2+yd2*yd2)/thetas2[i];
                            // This factor is evaluated at the observed column [1] point with t2's
                            // terms, matching alpha1 in the main loop.
                            d=(1.0-parameters[4+9*t2][0]-parameters[5+9*t2][0]+parameters[4+9*t2][0]*rd2*rd2+parameters[5+9*t2][0]*rd2*rd2*rd2*rd2);
                            MatrixMath.multiplyVector(H,x1,x2);
			
                            // Undistorts the mapped point about t2's center. x2 is then reused to
                            // hold the error vector.
                            x2[0]=(x2[0]-parameters[2+t2*9][0])/d+parameters[2+t2*9][0];
                            x2[1]=(x2[1]-parameters[3+t2*9][0])/d+parameters[3+t2*9][0];

                            // Errors of 3 in x and 4 in y add 9 + 16 = 25 to the sum.
                            x2[0]=(template2Positions[i][j][0]-x2[0]);
                            x2[1]=(template2Positions[i][j][1]-x2[1]);
                            sum += (x2[0]*x2[0]+x2[1]*x2[1]);
                        }

                    numObservations+=template1Positions[i].length;
                }
            // For example, two pairs with distance errors 3 and 5 give sqrt((9 + 25) / 2) =
            // sqrt(17) ≈ 4.12. With no pairs this is 0/0; the main method calls it only with more
            // pairs than unknowns.
            return Math.sqrt(sum/numObservations);

        }
	
   
    
    /**
     * Same model and argument meanings as computeRmsError, but returns half the sum of squared
     * residuals, the objective whose quadratic model the trust-region step predicts. For example,
     * squared errors 9 and 16 give 12.5. It must stay the same function as computeRmsError and the
     * residual code, or the ratio test compares different things.
     */
    private double computeCost( double[][][] template1Positions, double[][][] template2Positions, double[][] parameters,
				double[] thetas2, double[] thetas1, Object [][]observations, int [] frameTypes, int freeFrame )
	{		
            double []xc=new double[2];
            double e,d;
            double xd1,yd1,xd2,yd2;
            int t1,t2;
            double sum = 0.0;
             double [][]R=null;
             double []x1=new double[2];
             double [][]K1=new double[3][3]; 
     
             double [][]K2=new double[3][3];

                double [][]r1=new double[3][3];
                double [][]r2=new double[3][3];
                double [][]r3=new double[3][3];

                for(int i=0; i<template1Positions.length; i++ )
                    {
			// t2 is the slot of column [1] and t1 the slot of column [0], as in computeRmsError.
			t2=frameTypes[(int)((Integer)observations[i][1]).intValue()]-1;
			t1=frameTypes[(int)((Integer)observations[i][0]).intValue()]-1;
		   
			// The three cases choose K1, K2 and R exactly as computeRmsError and the main loop do,
			// so that the reference rotation drops out.
			if(t1==freeFrame)
			    {
			  
				K1[0][0]=parameters[0+t1*9][0];
				K1[1][1]=parameters[1+t1*9][0];
				K1[2][2]=1.0;
				K1[0][2]=parameters[2+t1*9][0];
				K1[1][2]=parameters[3+t1*9][0]; 
			   
				K2[0][0]=parameters[0+t2*9][0];
				K2[1][1]=parameters[1+t2*9][0];
				K2[2][2]=1.0;
				K2[0][2]=parameters[2+t2*9][0];
				K2[1][2]=parameters[3+t2*9][0];
									   
				r2[0][0]=1.0;
				r2[1][1]=Math.cos(parameters[6+t2*9][0]);
				r2[2][2]=Math.cos(parameters[6+t2*9][0]);
				r2[1][2]=Math.sin(parameters[6+t2*9][0]);
				r2[2][1]=-Math.sin(parameters[6+t2*9][0]);
		      
				r1[1][1]=1.0;
				r1[0][0]=Math.cos(parameters[7+t2*9][0]);
				r1[2][2]=Math.cos(parameters[7+t2*9][0]);
				r1[0][2]=-Math.sin(parameters[7+t2*9][0]);
				r1[2][0]=Math.sin(parameters[7+t2*9][0]);

				r3[2][2]=1.0;
				r3[0][0]=Math.cos(parameters[8+t2*9][0]);
				r3[1][1]=Math.cos(parameters[8+t2*9][0]);
				r3[0][1]=Math.sin(parameters[8+t2*9][0]);
				r3[1][0]=-Math.sin(parameters[8+t2*9][0]);

				R=MatrixUtils.invert(MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true));
			    }
			else
			    {
				if(t2==freeFrame)
				    {
				  
					K1[0][0]=parameters[0+t2*9][0];
					K1[1][1]=parameters[1+t2*9][0];
					K1[2][2]=1.0;
					K1[0][2]=parameters[2+t2*9][0];
					K1[1][2]=parameters[3+t2*9][0]; 
				       
					K2[0][0]=parameters[0+t1*9][0];
					K2[1][1]=parameters[1+t1*9][0];
					K2[2][2]=1.0;
					K2[0][2]=parameters[2+t1*9][0];
					K2[1][2]=parameters[3+t1*9][0];
					    							    
					r2[0][0]=1.0;
					r2[1][1]=Math.cos(parameters[6+t1*9][0]);
					r2[2][2]=Math.cos(parameters[6+t1*9][0]);
					r2[1][2]=Math.sin(parameters[6+t1*9][0]);
					r2[2][1]=-Math.sin(parameters[6+t1*9][0]);
					   
					r1[1][1]=1.0;
					r1[0][0]=Math.cos(parameters[7+t1*9][0]);
					r1[2][2]=Math.cos(parameters[7+t1*9][0]);
					r1[0][2]=-Math.sin(parameters[7+t1*9][0]);
					r1[2][0]=Math.sin(parameters[7+t1*9][0]);

					r3[2][2]=1.0;
					r3[0][0]=Math.cos(parameters[8+t1*9][0]);
					r3[1][1]=Math.cos(parameters[8+t1*9][0]);
					r3[0][1]=Math.sin(parameters[8+t1*9][0]);
					r3[1][0]=-Math.sin(parameters[8+t1*9][0]);

					R=MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true);
				    }
				else
				    {
				  
					K1[0][0]=parameters[0+t2*9][0];
					K1[1][1]=parameters[1+t2*9][0];
					K1[2][2]=1.0;
					K1[0][2]=parameters[2+t2*9][0];
					K1[1][2]=parameters[3+t2*9][0]; 
			   
					K2[0][0]=parameters[0+t1*9][0];
					K2[1][1]=parameters[1+t1*9][0];
					K2[2][2]=1.0;
					K2[0][2]=parameters[2+t1*9][0];
					K2[1][2]=parameters[3+t1*9][0];
			    		    
					r2[0][0]=1.0;
					r2[1][1]=Math.cos(parameters[6+t2*9][0]);
					r2[2][2]=Math.cos(parameters[6+t2*9][0]);
					r2[1][2]=Math.sin(parameters[6+t2*9][0]);
					r2[2][1]=-Math.sin(parameters[6+t2*9][0]);
		      
					r1[1][1]=1.0;
					r1[0][0]=Math.cos(parameters[7+t2*9][0]);
					r1[2][2]=Math.cos(parameters[7+t2*9][0]);
					r1[0][2]=-Math.sin(parameters[7+t2*9][0]);
					r1[2][0]=Math.sin(parameters[7+t2*9][0]);

					r3[2][2]=1.0;
					r3[0][0]=Math.cos(parameters[8+t2*9][0]);
					r3[1][1]=Math.cos(parameters[8+t2*9][0]);
					r3[0][1]=Math.sin(parameters[8+t2*9][0]);
					r3[1][0]=-Math.sin(parameters[8+t2*9][0]);

					// R1 keeps t2's inverted rotation while the scratch factors are refilled with
					// t1's angles.
					double [][]R1=MatrixUtils.invert(MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true));
					    
					r2[0][0]=1.0;
					r2[1][1]=Math.cos(parameters[6+t1*9][0]);
					r2[2][2]=Math.cos(parameters[6+t1*9][0]);
					r2[1][2]=Math.sin(parameters[6+t1*9][0]);
					r2[2][1]=-Math.sin(parameters[6+t1*9][0]);
			     
					r1[1][1]=1.0;
					r1[0][0]=Math.cos(parameters[7+t1*9][0]);
					r1[2][2]=Math.cos(parameters[7+t1*9][0]);
					r1[0][2]=-Math.sin(parameters[7+t1*9][0]);
					r1[2][0]=Math.sin(parameters[7+t1*9][0]);

					r3[2][2]=1.0;
					r3[0][0]=Math.cos(parameters[8+t1*9][0]);
					r3[1][1]=Math.cos(parameters[8+t1*9][0]);
					r3[0][1]=Math.sin(parameters[8+t1*9][0]);
					r3[1][0]=-Math.sin(parameters[8+t1*9][0]);
					
					R=MatrixUtils.multiply(R1,MatrixUtils.multiply(r3,MatrixUtils.multiply(r2,r1,null,false,false,true),null,false,false,true),null,false,false,true);
				}
			    }
		   
			// Pt = inverse(K2). The homography below is K1 * R * Pt, applied to the distorted
			// column [0] point.
			SimpleMatrix Pt=(new SimpleMatrix(K2)).invert();
			
			// homography mapping points of frame type t1 to frame type t2
			double [][]H=MatrixUtils.multiply(K1,MatrixUtils.multiply(R,MatrixUtils.toArray(Pt),null,false,false,true),null,false,false,true);
		
			for(int j=0; j<template1Positions[i].length; j++){
			     
			    xd1=(template1Positions[i][j][0]-parameters[2+t1*9][0]);
			    yd1=(template1Positions[i][j][1]-parameters[3+t1*9][0]);
			    // e is the radius divided by the frame size. The same variable is reused for the
			    // second point of the pair.
			    e=Math.sqrt(xd1*xd1+yd1*yd1)/thetas1[i];
			    
			    d=(1.0-parameters[4+9*t1][0]-parameters[5+9*t1][0]+parameters[4+9*t1][0]*e*e+parameters[5+9*t1][0]*e*e*e*e);
			    
			    x1[0]=d*xd1+parameters[2+t1*9][0];
			    x1[1]=d*yd1+parameters[3+t1*9][0];
			    xd2=(template2Positions[i][j][0]-parameters[2+t2*9][0]);
			    yd2=(template2Positions[i][j][1]-parameters[3+t2*9][0]);
			    
			    e=Math.sqrt(xd2*xd2+yd2*yd2)/thetas2[i]; 
			    
			    d=(1.0-parameters[4+9*t2][0]-parameters[5+9*t2][0]+parameters[4+9*t2][0]*e*e+parameters[5+9*t2][0]*e*e*e*e);
				      
			    // xc is mapped through H, then divided about t2's center by the factor of the
			    // observed point, as in the main loop.
			    MatrixMath.multiplyVector(H,x1,xc);

			    xc[0]=(xc[0]-parameters[2+t2*9][0])/d+parameters[2+t2*9][0];
			    xc[1]=(xc[1]-parameters[3+t2*9][0])/d+parameters[3+t2*9][0];

			    xc[0]=(template2Positions[i][j][0]-xc[0]);
			    xc[1]=(template2Positions[i][j][1]-xc[1]);
			    sum = sum + xc[0]*xc[0]+xc[1]*xc[1];
			}
                    }

            // Half the sum, matching the factor 0.5 in the predicted reduction, so the ratio
            // compares like with like.
            return 0.5*sum;
	}

    /**
     * Runs on the event dispatch thread after doInBackground ends, including after a cancel, and
     * drops the turned rows. It does not read the result. Callers get the result through get(),
     * which throws CancellationException after a cancel instead of returning.
     */
    @Override
    public void done() {
        obs = null;
    }

    /**
     * SwingWorker calls this on its background thread. It returns the Object[] or null from
     * doInBackground2 as is.
     */
    @Override
    protected Object doInBackground() {
        return doInBackground2();
    }
}
