package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import javax.swing.SwingWorker;

/**
 * Star pattern recognition between a frame and the reference (2-view registration). For the
 * reference it returns the descriptors: triangles of the brightest stars and their nearest
 * neighbours, described by their two side ratios. For another frame it matches its triangles to
 * the reference's, keeps the mapping that brings the most stars onto reference stars, refines it
 * on all stars and returns the record of RegistrationTask: 0 the frame's matched stars, 1 the
 * reference's matched stars in the same order, 2 status, 3 file, 4 registered, 5 display text.
 */
public class PatternRecognitionTask extends SwingWorker<Object[], Void> implements PropertyChangeListener {

	// distance in pixels under which a mapped star counts as matched at first
	private static final double INLIER_RADIUS = 3.0;
	// matches needed for a registered frame
	private static final int MIN_MATCHES = 8;
	// triangle matches tried when no brute force is asked for
	private static final int MAX_HYPOTHESES = 3000;

	private final Object[] starRow;
	private final boolean isReference;
	private final Object[] referenceDescriptors;
	private final boolean useRotation, useFlip, useBruteForce;
	private final double[] distortion;
	private final float tolerance;
	private final int scaleStopLevel, closestStars;

	/**
	 * @param useRotation frames may be rotated against the reference (else up to 5 degrees)
	 * @param useFlip frames may be mirrored in X/Y against the reference
	 * @param useBruteForce tries every triangle match
	 * @param distortion a distortion row (Undistortion) removed before matching, or null
	 * @param descriptorType kind of descriptors (triangles)
	 * @param tolerance largest difference of the side ratios of matching triangles
	 * @param scaleStopLevel the brightest 40 x level stars make the triangles
	 * @param closestStars neighbours of each star that make its triangles
	 */
	public PatternRecognitionTask(Object[] starRow, boolean isReference, Object[] referenceDescriptors, boolean useRotation,
			boolean useFlip, boolean useBruteForce, double[] distortion, boolean sameCamera, String referenceInstrument,
			String instrument, String descriptorType, float tolerance, int scaleStopLevel, int closestStars, String name) {
		this.starRow = starRow;
		this.isReference = isReference;
		this.referenceDescriptors = referenceDescriptors;
		this.useRotation = useRotation;
		this.useFlip = useFlip;
		this.useBruteForce = useBruteForce;
		this.distortion = distortion;
		this.tolerance = tolerance;
		this.scaleStopLevel = scaleStopLevel;
		this.closestStars = closestStars;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	/***************************************************************************
	* doInBackground() : the descriptors of the reference, or the matched stars
	* of a frame
	***************************************************************************/
	@Override
	protected Object[] doInBackground() {
		float[][] stars = (float[][]) starRow[3];
		double[][] raw = new double[stars.length][2];
		for (int i = 0; i < stars.length; i++) {
			raw[i][0] = stars[i][1];
			raw[i][1] = stars[i][2];
		}
		double[][] points = raw;
		if (distortion != null) {
			points = new double[raw.length][2];
			Undistortion.apply(distortion, raw, points);
		}
		Integer[] brightest = brightest(stars);
		Object[][] triangles = triangles(points, brightest);
		setProgress(50);
		if (isReference)
			return new Object[] { raw, points, triangles, brightest };
		Object[] record = new Object[16];
		ArrayList<int[]> matched = match(points, brightest, triangles, (double[][]) referenceDescriptors[1],
				(Integer[]) referenceDescriptors[3], (Object[][]) referenceDescriptors[2]);
		if (isCancelled())
			return null;
		if (matched == null) {
			record[0] = "-";
			record[1] = "-";
			record[2] = "notRegisteredString";
			record[4] = false;
			record[5] = "N/A";
			return record;
		}
		double[][] referenceRaw = (double[][]) referenceDescriptors[0];
		double[][] source = new double[matched.size()][], target = new double[matched.size()][];
		for (int i = 0; i < source.length; i++) {
			source[i] = raw[matched.get(i)[0]].clone();
			target[i] = referenceRaw[matched.get(i)[1]].clone();
		}
		record[0] = source;
		record[1] = target;
		record[2] = "registerFrameString";
		record[4] = true;
		record[5] = source.length + " stars";
		setProgress(100);
		return record;
	}

	// the indexes of the brightest stars (column 5, luminosity)
	private Integer[] brightest(float[][] stars) {
		Integer[] order = new Integer[stars.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, Comparator.comparingDouble(i -> -stars[i][5]));
		return Arrays.copyOf(order, Math.min(order.length, 40 * scaleStopLevel));
	}

	/***************************************************************************
	* triangles() : rows {double[]{shortest/longest, middle/longest,
	* orientation}, int[]{vertices opposite the shortest, middle, longest
	* side}}, sorted by the first ratio
	***************************************************************************/
	private Object[][] triangles(double[][] p, Integer[] set) {
		ArrayList<Object[]> list = new ArrayList<>();
		HashSet<String> seen = new HashSet<>();
		for (int a : set) {
			Integer[] near = set.clone();
			Arrays.sort(near, Comparator.comparingDouble(j -> dist(p[a], p[j])));
			int k = Math.min(near.length - 1, closestStars);
			for (int u = 1; u <= k; u++)
				for (int v = u + 1; v <= k; v++) {
					int[] t = { a, near[u], near[v] };
					int[] key = t.clone();
					Arrays.sort(key);
					if (!seen.add(Arrays.toString(key)))
						continue;
					Object[] d = describe(p, t);
					if (d != null)
						list.add(d);
				}
		}
		Object[][] result = list.toArray(new Object[0][]);
		Arrays.sort(result, Comparator.comparingDouble(r -> ((double[]) r[0])[0]));
		return result;
	}

	private static Object[] describe(double[][] p, int[] t) {
		// side i lies opposite vertex i
		double[] s = { dist(p[t[1]], p[t[2]]), dist(p[t[0]], p[t[2]]), dist(p[t[0]], p[t[1]]) };
		Integer[] o = { 0, 1, 2 };
		Arrays.sort(o, Comparator.comparingDouble(i -> s[i]));
		double a = s[o[0]], b = s[o[1]], c = s[o[2]];
		// too small, too flat or with sides too alike to tell the vertices apart
		if (c < 10.0 || a / c < 0.1 || (b - a) / c < 0.02 || (c - b) / c < 0.02)
			return null;
		int[] v = { t[o[0]], t[o[1]], t[o[2]] };
		double cross = (p[v[1]][0] - p[v[0]][0]) * (p[v[2]][1] - p[v[0]][1]) - (p[v[1]][1] - p[v[0]][1]) * (p[v[2]][0] - p[v[0]][0]);
		return new Object[] { new double[] { a / c, b / c, Math.signum(cross) }, v };
	}

	/***************************************************************************
	* match() : pairs {frame star, reference star} of the mapping that brings
	* the most of the brightest frame stars onto the brightest reference stars
	***************************************************************************/
	private ArrayList<int[]> match(double[][] p, Integer[] pSet, Object[][] tri, double[][] q, Integer[] qSet, Object[][] refTri) {
		double[][] pb = subset(p, pSet), qb = subset(q, qSet);
		ArrayList<double[]> candidates = new ArrayList<>();
		double[] firstRatios = new double[refTri.length];
		for (int i = 0; i < refTri.length; i++)
			firstRatios[i] = ((double[]) refTri[i][0])[0];
		for (int i = 0; i < tri.length; i++) {
			double[] d = (double[]) tri[i][0];
			int from = Arrays.binarySearch(firstRatios, d[0] - tolerance);
			for (int j = from < 0 ? -from - 1 : from; j < refTri.length && firstRatios[j] <= d[0] + tolerance; j++) {
				double[] e = (double[]) refTri[j][0];
				if (Math.abs(e[1] - d[1]) > tolerance || (!useFlip && e[2] != d[2]))
					continue;
				candidates.add(new double[] { Math.abs(e[0] - d[0]) + Math.abs(e[1] - d[1]), i, j });
			}
		}
		candidates.sort(Comparator.comparingDouble(c -> c[0]));
		int tries = useBruteForce ? candidates.size() : Math.min(candidates.size(), MAX_HYPOTHESES);
		double[][] best = null;
		int bestCount = 0;
		for (int h = 0; h < tries && !isCancelled(); h++) {
			int[] v = (int[]) tri[(int) candidates.get(h)[1]][1], w = (int[]) refTri[(int) candidates.get(h)[2]][1];
			double[][] m = affine(new double[][] { p[v[0]], p[v[1]], p[v[2]] }, new double[][] { q[w[0]], q[w[1]], q[w[2]] });
			if (m == null || (!useRotation && Math.abs(Math.atan2(m[1][0], m[0][0] * m[1][1] - m[0][1] * m[1][0] < 0 ? Math.abs(m[0][0]) : m[0][0])) > Math.toRadians(5)))
				continue;
			int count = pairs(m, pb, qb, INLIER_RADIUS).size();
			if (count > bestCount) {
				bestCount = count;
				best = m;
			}
			if (h % 100 == 0)
				setProgress(Math.min(50 + 40 * h / Math.max(tries, 1), 90));
		}
		if (best == null || bestCount < MIN_MATCHES)
			return null;
		// refine the mapping on all matched stars
		ArrayList<int[]> matched = pairs(best, p, q, INLIER_RADIUS);
		for (int pass = 0; pass < 3 && matched.size() >= MIN_MATCHES; pass++) {
			double[][] src = new double[matched.size()][], dst = new double[matched.size()][];
			for (int i = 0; i < src.length; i++) {
				src[i] = p[matched.get(i)[0]];
				dst[i] = q[matched.get(i)[1]];
			}
			best = Homography.estimate(src, dst);
			double[][] mapped = new double[src.length][2];
			Homography.apply(best, src, mapped);
			double[] residuals = new double[src.length];
			for (int i = 0; i < src.length; i++)
				residuals[i] = dist(mapped[i], dst[i]);
			Arrays.sort(residuals);
			// pairs that lie off the fit by more than five times its median residual are dropped
			matched = pairs(best, p, q, Math.min(INLIER_RADIUS, Math.max(0.5, 5 * residuals[src.length / 2])));
		}
		if (matched.size() < MIN_MATCHES)
			return null;
		return matched;
	}

	private static double[][] subset(double[][] p, Integer[] set) {
		double[][] s = new double[set.length][];
		for (int i = 0; i < set.length; i++)
			s[i] = p[set[i]];
		return s;
	}

	// frame/reference star pairs that lie within radius after mapping by m, each reference star once
	private static ArrayList<int[]> pairs(double[][] m, double[][] p, double[][] q, double radius) {
		double[] mapped = new double[2];
		int[] owner = new int[q.length];
		double[] best = new double[q.length];
		Arrays.fill(owner, -1);
		for (int i = 0; i < p.length; i++) {
			MatrixMath.multiplyVector(m, p[i], mapped);
			for (int j = 0; j < q.length; j++) {
				double d = dist(mapped, q[j]);
				if (d < radius && (owner[j] < 0 || d < best[j])) {
					owner[j] = i;
					best[j] = d;
				}
			}
		}
		ArrayList<int[]> list = new ArrayList<>();
		for (int j = 0; j < q.length; j++)
			if (owner[j] >= 0)
				list.add(new int[] { owner[j], j });
		return list;
	}

	// the affine mapping of three points onto three points, or null when they lie on a line
	private static double[][] affine(double[][] s, double[][] d) {
		double[][] a = { { s[0][0], s[0][1], 1 }, { s[1][0], s[1][1], 1 }, { s[2][0], s[2][1], 1 } };
		double[][] inv = DoubleArrays.invert(a);
		if (inv == null)
			return null;
		double[][] m = new double[3][3];
		for (int r = 0; r < 2; r++)
			for (int c = 0; c < 3; c++)
				m[r][c] = inv[c][0] * d[0][r] + inv[c][1] * d[1][r] + inv[c][2] * d[2][r];
		m[2][2] = 1;
		return m;
	}

	private static double dist(double[] a, double[] b) {
		return Math.hypot(a[0] - b[0], a[1] - b[1]);
	}
}
