package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;
import org.ejml.simple.SimpleSVD;

/**
 * First guess of the camera rotation between two frames from their matched stars: the rotation
 * that best turns the viewing rays Ksrc^-1 p of the source stars onto those of the target stars
 * (Kabsch). Returns its angles as RotationMath.toEulerAngles gives them.
 */
class RotationAlignmentEstimateWorker extends SwingWorker<double[], Void> {

	private final double[][] source, target, sourceCamera, targetCamera;

	RotationAlignmentEstimateWorker(double[][] source, double[][] target, double[][] sourceCamera, double[][] targetCamera) {
		this.source = source;
		this.target = target;
		this.sourceCamera = sourceCamera;
		this.targetCamera = targetCamera;
	}

	@Override
	protected double[] doInBackground() {
		double[][] inverseSource = DoubleArrays.invert(sourceCamera), inverseTarget = DoubleArrays.invert(targetCamera);
		SimpleMatrix h = new SimpleMatrix(3, 3);
		double[] u = new double[3], v = new double[3];
		for (int i = 0; i < source.length; i++) {
			RotationMath.toUnitVector(DoubleArrays.multiplyVector(inverseSource, new double[] { source[i][0], source[i][1], 1 }), u);
			RotationMath.toUnitVector(DoubleArrays.multiplyVector(inverseTarget, new double[] { target[i][0], target[i][1], 1 }), v);
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++)
					h.set(r, c, h.get(r, c) + u[r] * v[c]);
		}
		SimpleSVD<SimpleMatrix> svd = h.svd();
		SimpleMatrix vu = svd.getV().mult(svd.getU().transpose());
		SimpleMatrix d = SimpleMatrix.identity(3);
		d.set(2, 2, Math.signum(vu.determinant()));
		SimpleMatrix rotation = svd.getV().mult(d).mult(svd.getU().transpose());
		return RotationMath.toEulerAngles(DoubleArrays.fromSimpleMatrix(rotation), false);
	}
}
