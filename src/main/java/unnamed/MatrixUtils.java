package unnamed;

import org.ejml.simple.SimpleMatrix;

/** DoubleArrays under the names CalibrationWorker's RMS error code uses. */
public class MatrixUtils extends DoubleArrays
{
    public static double[][] toArray(SimpleMatrix m)
    {
        return fromSimpleMatrix(m);
    }
}
