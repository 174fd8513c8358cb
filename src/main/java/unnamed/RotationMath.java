/*
 * Converts between three angles and a 3x3 matrix, and moves vectors between a unit-sphere form and
 * a plane whose third component is 1.
 */
package unnamed;

public class RotationMath
{

    /**
     * For the product mz·mx·my built in fromEulerAngles, row 2 is (cos a0 sin a1, -sin a0, cos a0
     * cos a1) and column 1 starts with cos a0 sin a2 over cos a0 cos a2, so the three reads below
     * give a0, a1 and a2 back while cos a0 > 0.
     */
    public static double[] toEulerAngles(double[][] rot, boolean transpose)
    {
        double[][] lrot;
        if (transpose) {
            lrot = DoubleArrays.transpose(rot);
        } else {
            lrot = new double[rot.length][rot[0].length];
            for (int o = 0; o < rot.length; ++o) {
                for (int j = 0; j < rot[0].length; ++j) {
                    lrot[o][j] = rot[o][j];
                }
            }
        }
        double[] angles = new double[3];
        angles[0] = Math.asin(-lrot[2][1]);
        angles[1] = Math.atan2(lrot[2][0], lrot[2][2]);
        angles[2] = Math.atan2(lrot[0][1], lrot[1][1]);

        lrot = (double[][]) null;

        return angles;
    }

    public static double[][] fromEulerAngles(double[] angles)
    {
        // mx, my and mz rotate about x, y and z by angles[0], [1] and [2]; each starts as zeros,
        // so only the entries set here are non-zero.
        double[][] mx = new double[3][3];
        mx[0][0] = 1.0D;
        mx[1][1] = Math.cos(angles[0]);
        mx[2][2] = Math.cos(angles[0]);
        mx[1][2] = Math.sin(angles[0]);
        mx[2][1] = (-Math.sin(angles[0]));

        double[][] my = new double[3][3];
        my[1][1] = 1.0D;
        my[0][0] = Math.cos(angles[1]);
        my[2][2] = Math.cos(angles[1]);
        my[0][2] = (-Math.sin(angles[1]));
        my[2][0] = Math.sin(angles[1]);

        double[][] mz = new double[3][3];
        mz[2][2] = 1.0D;
        mz[0][0] = Math.cos(angles[2]);
        mz[1][1] = Math.cos(angles[2]);
        mz[0][1] = Math.sin(angles[2]);
        mz[1][0] = (-Math.sin(angles[2]));

        double[][] toReturn = DoubleArrays.multiply(mz, DoubleArrays.multiply(mx, my, (double[][]) null, false, false, false), (double[][]) null, false, false, false);

        mx = (double[][]) null;
        my = (double[][]) null;
        mz = (double[][]) null;

        return toReturn;
    }

    public static void toUnitVector(double[] aVector, double[] result) {
        // Only components 0 and 1 are read and the third is taken as 1, so (1, 1, anything)
        // becomes about (0.577, 0.577, 0.577).
        double scale = 1.0D / Math.sqrt(aVector[0] * aVector[0] + aVector[1] * aVector[1] + 1.0D);
        result[0] = (aVector[0] * scale);
        result[1] = (aVector[1] * scale);
        result[2] = scale;
    }

    public static void toPlanePoint(double[] aVector, double[] result) {
        // A zero third component yields infinite or NaN coordinates; e.g. (2, 4, 2) becomes (1, 2,
        // 1).
        double scale = 1.0D / aVector[2];
        result[0] = (aVector[0] * scale);
        result[1] = (aVector[1] * scale);
        result[2] = 1.0D;
    }
}
