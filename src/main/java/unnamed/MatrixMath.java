package unnamed;

/** DoubleArrays, plus the mapping of a plane point through a 3x3 homography. */
public class MatrixMath extends DoubleArrays
{
    /** Maps (p[0], p[1], 1) through h and writes the point, divided by its third part, to out. */
    public static void multiplyVector(double[][] h, double[] p, double[] out)
    {
        double x = h[0][0] * p[0] + h[0][1] * p[1] + h[0][2];
        double y = h[1][0] * p[0] + h[1][1] * p[1] + h[1][2];
        double w = h[2][0] * p[0] + h[2][1] * p[1] + h[2][2];
        out[0] = x / w;
        out[1] = y / w;
    }
}
