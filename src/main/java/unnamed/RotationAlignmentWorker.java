/*
 * Refines three rotation angles by damped Gauss-Newton steps. Each pass differentiates the
 * residuals numerically, solves the damped normal equations, and keeps a step only if it lowers
 * the cost. cost() builds the whole mapping afresh for each trial angle set.
 */
package unnamed;

import javax.swing.SwingWorker;

/**
 * Refines the camera rotation between two frames: the angles whose mapping Kdst * R * Ksrc^-1
 * brings the source stars closest to the target stars in pixels (Levenberg-Marquardt from the
 * estimate).
 */
class RotationAlignmentWorker extends SwingWorker<double[], Void> {

	private final double[][] source, target, sourceCamera, targetCamera;
	private final double[] estimate;

	RotationAlignmentWorker(double[][] source, double[][] target, int width, int height, double[][] sourceCamera,
			double[][] targetCamera, double[] estimate) {
		this.source = source;
		this.target = target;
		this.sourceCamera = sourceCamera;
		this.targetCamera = targetCamera;
		this.estimate = estimate;
	}

	@Override
	protected double[] doInBackground() {
		double[][] inverseSource = DoubleArrays.invert(sourceCamera);
		double[] p = estimate.clone();
		// lambda carries over between passes, so a pass can start from the damping the previous
		// pass ended with.
		double cost = cost(p, inverseSource, null), lambda = 1e-3;
		for (int iteration = 0; iteration < 50 && !isCancelled(); iteration++) {
			// Residuals are interleaved per star: dx at 2i, dy at 2i+1.
			double[] r = new double[2 * source.length];
			cost(p, inverseSource, r);
			double[][] j = new double[r.length][3];
			for (int k = 0; k < 3; k++) {
				double[] q = p.clone(), rq = new double[r.length];
				// Forward difference: column k is (r(p + 1e-7 e_k) - r(p)) / 1e-7.
				q[k] += 1e-7;
				cost(q, inverseSource, rq);
				for (int i = 0; i < r.length; i++)
					j[i][k] = (rq[i] - r[i]) / 1e-7;
			}
			double[][] jtj = DoubleArrays.multiply(j, null, null, false, false, false);
			// jtr is the gradient direction J^T r that the step solves against.
			double[] jtr = DoubleArrays.multiplyVector(DoubleArrays.transpose(j), r);
			boolean improved = false;
			// Damping rises tenfold after each rejected trial, up to 1e10.
			while (!improved && lambda < 1e10) {
				double[][] a = new double[3][3];
				for (int k = 0; k < 3; k++) {
					a[k] = jtj[k].clone();
					// Scaling the diagonal by 1 + lambda shrinks the step toward gradient descent
					// as lambda grows.
					a[k][k] *= 1 + lambda;
				}
				double[][] inverse = DoubleArrays.invert(a);
				// A singular damped matrix ends the search for this pass.
				if (inverse == null)
					break;
				double[] step = DoubleArrays.multiplyVector(inverse, jtr), q = p.clone();
				for (int k = 0; k < 3; k++)
					q[k] -= step[k];
				double c = cost(q, inverseSource, null);
				if (c < cost) {
					// An accepted step that gains too little ends the fit. For example, with cost
					// 100 and new cost 99.99999999995, the gain of 5e-11 is below 1e-10, so p
					// returns at once.
					improved = cost - c > 1e-12 * cost;
					p = q;
					cost = c;
					lambda /= 10;
					if (!improved)
						return p;
				} else
					lambda *= 10;
			}
			// No damping gave a lower cost, so p is final.
			if (!improved)
				break;
		}
		return p;
	}

	// sum of squared pixel residuals of the angles p; the residuals go to r when given
	private double cost(double[] p, double[][] inverseSource, double[] r) {
		// The mapping is Kdst * R(p) * Ksrc^-1.
		double[][] m = DoubleArrays.multiply(targetCamera,
				DoubleArrays.multiply(RotationMath.fromEulerAngles(p), inverseSource, null, false, false, false), null, false, false, false);
		double[] mapped = new double[2];
		double sum = 0;
		for (int i = 0; i < source.length; i++) {
			MatrixMath.multiplyVector(m, source[i], mapped);
			double dx = mapped[0] - target[i][0], dy = mapped[1] - target[i][1];
			if (r != null) {
				r[2 * i] = dx;
				r[2 * i + 1] = dy;
			}
			sum += dx * dx + dy * dy;
		}
		return sum;
	}
}
