package unnamed;

/**
 * The distortion row that leaves points where they are, in the layout of CalibrationWorker and
 * Undistortion: 0-1 centre, 2-8 the terms of r^0..r^6, 9 the normalising radius, 10 the group.
 */
public class PointTransformer {

	public static final double[] defaults = { 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0 };
}
