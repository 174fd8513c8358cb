/*
 * Carries 2D points through a chain of 3x3 matrices: it lifts each point to (x, y, 1), multiplies,
 * scales onto the unit sphere with RotationMath.toUnitVector, multiplies again, divides back to a
 * plane with toPlanePoint, multiplies once more and keeps the first two components. The three
 * methods apply their matrix arguments in different orders, and the scratch arrays passed in are
 * overwritten.
 */
package unnamed;

public class ProjectionTransforms
{
    /**
     * The order is src, unit sphere, projection, rot2, plane, then rot, and inVec's contents are
     * replaced by the unit vector.
     */
    public static void projectChecked(double[][] src, double[][] projection, double[][] rot, double z, double[] point, double[] outVec, double[][] rot2, double[] inVec, double[] aVector, boolean checkBounds)
    {
        inVec[0] = point[0];
        inVec[1] = point[1];
        inVec[2] = 1.0D;

        RotationMath.toUnitVector(DoubleArrays.multiplyVector(src, inVec), inVec);
        double[] projected = DoubleArrays.multiplyVector(projection, inVec);
        double[] rotated = DoubleArrays.multiplyVector(rot2, projected);
        if (checkBounds) {
            // points more than 60 degrees off axis are marked as unprojectable
            double azimuth = Math.atan2(rotated[0], rotated[2]);
            // atan2(x, z) is 0 straight ahead along z; e.g. x equal to z gives 45 degrees, which
            // is inside the limit.
            azimuth = azimuth / 3.141592653589793D * 180.0D;
            if (azimuth > 60.0D) {
                // Negative infinity (-1/0) in both outputs is the marker the caller receives for a
                // rejected point.
                outVec[0] = (-1.0D / 0.0D);
                outVec[1] = (-1.0D / 0.0D);
                return;
            }if (azimuth < -60.0D) {
                outVec[0] = (-1.0D / 0.0D);
                outVec[1] = (-1.0D / 0.0D);
                return;
            }double elevation = Math.acos(-rotated[1] / 1.0D);

            // acos(-y) is 90 degrees at y = 0, so subtracting 90 makes the level direction 0; y =
            // -0.5 gives 60 - 90 = -30 degrees.
            elevation = (elevation - 1.5707963267948966D) / 3.141592653589793D * 180.0D;
            if (elevation > 60.0D) {
                outVec[0] = (-1.0D / 0.0D);
                outVec[1] = (-1.0D / 0.0D);
                return;
            }if (elevation < -60.0D) {
                outVec[0] = (-1.0D / 0.0D);
                outVec[1] = (-1.0D / 0.0D);
                return;
            }RotationMath.toPlanePoint(rotated, projected);

            double[] result = DoubleArrays.multiplyVector(rot, projected);

            outVec[0] = result[0];
            outVec[1] = result[1];
        } else {
            RotationMath.toPlanePoint(rotated, projected);

            double[] result = DoubleArrays.multiplyVector(rot, projected);

            outVec[0] = result[0];
            outVec[1] = result[1];
        }
    }

    /**
     * The order is proj2, unit sphere, rot, projection, plane, then src, and aVector is
     * overwritten with the unit vector.
     */
    public static void projectPoint(double[][] src, double[][] projection, double[][] proj2, double s, double[] point, double[] outVec, double[][] rot, double[] aVector, double[] bVector) {
        aVector[0] = point[0];
        aVector[1] = point[1];
        aVector[2] = 1.0D;

        RotationMath.toUnitVector(DoubleArrays.multiplyVector(proj2, aVector), aVector);
        double[] projected = DoubleArrays.multiplyVector(rot, aVector);
        RotationMath.toPlanePoint(DoubleArrays.multiplyVector(projection, projected), projected);

        double[] result = DoubleArrays.multiplyVector(src, projected);
        outVec[0] = result[0];
        outVec[1] = result[1];
    }

    /**
     * Applies src, unit sphere, projection, rot, plane, then proj2 to each row of point, writing
     * the matching row of outVec; an empty point array writes nothing.
     */
    public static void projectPoints(double[][] src, double[][] projection, double[][] proj2, double s, double[][] point, double[][] outVec, double[][] rot, double[] aVector, double[] bVector)
    {
        int pLen = point.length;
        for (int i = 0; i < pLen; ++i) {
            aVector[0] = point[i][0];
            aVector[1] = point[i][1];
            aVector[2] = 1.0D;

            RotationMath.toUnitVector(DoubleArrays.multiplyVector(src, aVector), aVector);
            double[] projected = DoubleArrays.multiplyVector(projection, aVector);
            RotationMath.toPlanePoint(DoubleArrays.multiplyVector(rot, projected), projected);

            // aVector is rebound to the new result array here, so only the first point writes into
            // the caller's array and later points reuse the previous iteration's result array.
            aVector = DoubleArrays.multiplyVector(proj2, projected);
            outVec[i][0] = aVector[0];
            outVec[i][1] = aVector[1];
        }
    }
}
