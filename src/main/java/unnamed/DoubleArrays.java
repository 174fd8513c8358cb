package unnamed;

import java.util.stream.IntStream;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.simple.SimpleMatrix;

/**
 * Matrix products, inverses and table snapshots on plain arrays. GenericMatrix, MatrixUtils and
 * MatrixMath are the same class under other names.
 */
public class DoubleArrays
{
    /** Products with more multiply-adds than this are split over threads when allowed. */
    private static final long PARALLEL_WORK = 1L << 18;

    /**
     * Returns a·b. With b null it returns aᵀ·a, taking aᵀ from aT when given. symmetric says the
     * result is symmetric, so only its upper triangle is computed and mirrored; transposedB says b
     * holds bᵀ; parallel lets large products use several threads.
     */
    public static double[][] multiply(double[][] a, double[][] b, double[][] aT, boolean symmetric, boolean transposedB, boolean parallel)
    {
        final double[][] left;
        final double[][] right;
        final boolean rightTransposed;
        final boolean upper;
        if (b == null) {
            left = (aT != null) ? aT : transpose(a);
            right = a;
            rightTransposed = false;
            upper = true;
        } else {
            left = a;
            right = b;
            rightTransposed = transposedB;
            upper = symmetric;
        }
        final int rows = left.length;
        final int inner = left[0].length;
        final int cols = rightTransposed ? right.length : right[0].length;
        final double[][] result = new double[rows][cols];
        if (parallel && (long) rows * inner * cols > PARALLEL_WORK) {
            IntStream.range(0, rows).parallel().forEach(i -> multiplyRow(left, right, rightTransposed, upper, result, i));
        } else {
            for (int i = 0; i < rows; i++) {
                multiplyRow(left, right, rightTransposed, upper, result, i);
            }
        }
        if (upper) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < i && j < cols; j++) {
                    result[i][j] = result[j][i];
                }
            }
        }
        return result;
    }

    private static void multiplyRow(double[][] left, double[][] right, boolean rightTransposed, boolean upper, double[][] result, int i)
    {
        double[] li = left[i];
        int inner = li.length;
        int cols = result[i].length;
        for (int j = upper ? i : 0; j < cols; j++) {
            double sum = 0.0;
            if (rightTransposed) {
                double[] rj = right[j];
                for (int k = 0; k < inner; k++) {
                    sum += li[k] * rj[k];
                }
            } else {
                for (int k = 0; k < inner; k++) {
                    sum += li[k] * right[k][j];
                }
            }
            result[i][j] = sum;
        }
    }

    /** Returns m·v as a new array. */
    public static double[] multiplyVector(double[][] m, double[] v)
    {
        double[] result = new double[m.length];
        for (int i = 0; i < m.length; i++) {
            double sum = 0.0;
            for (int k = 0; k < v.length; k++) {
                sum += m[i][k] * v[k];
            }
            result[i] = sum;
        }
        return result;
    }

    /** Returns the inverse of a square matrix, or null when it is singular. */
    public static double[][] invert(double[][] m)
    {
        DMatrixRMaj matrix = new DMatrixRMaj(m);
        if (!CommonOps_DDRM.invert(matrix)) {
            return null;
        }
        for (int i = 0; i < matrix.data.length; i++) {
            if (!Double.isFinite(matrix.data[i])) {
                return null;
            }
        }
        return toArray(matrix);
    }

    public static double[][] fromSimpleMatrix(SimpleMatrix m)
    {
        return toArray(m.getDDRM());
    }

    private static double[][] toArray(DMatrixRMaj m)
    {
        double[][] result = new double[m.numRows][m.numCols];
        for (int i = 0; i < m.numRows; i++) {
            System.arraycopy(m.data, i * m.numCols, result[i], 0, m.numCols);
        }
        return result;
    }

    public static double[][] identity(int n)
    {
        double[][] result = new double[n][n];
        for (int i = 0; i < n; i++) {
            result[i][i] = 1.0;
        }
        return result;
    }

    public static double[][] transpose(double[][] m)
    {
        double[][] result = new double[m[0].length][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[0].length; j++) {
                result[j][i] = m[i][j];
            }
        }
        return result;
    }

    public static float[][] transpose(float[][] m)
    {
        float[][] result = new float[m[0].length][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[0].length; j++) {
                result[j][i] = m[i][j];
            }
        }
        return result;
    }

    /** Applies t to every row of points, each row a homogeneous point. */
    public static double[][] transformPoints(double[][] t, double[][] points)
    {
        double[][] result = new double[points.length][];
        for (int i = 0; i < points.length; i++) {
            result[i] = multiplyVector(t, points[i]);
        }
        return result;
    }

    public static double[] copyArray(double[] values)
    {
        return values.clone();
    }

    /** Copy whose rows are new arrays: later writes to the source rows do not reach it. */
    public static float[][] copy(float[][] rows)
    {
        float[][] result = new float[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            result[i] = rows[i].clone();
        }
        return result;
    }

    /**
     * Snapshots of shared tables: the arrays are new at every level, the cells are the same
     * objects, so File and other references still compare with ==. Null stays null.
     */
    public static Object[] copy(Object[] row)
    {
        return (row == null) ? null : row.clone();
    }

    public static Object[][] copy(Object[][] table)
    {
        if (table == null) {
            return null;
        }
        Object[][] result = new Object[table.length][];
        for (int i = 0; i < table.length; i++) {
            result[i] = copy(table[i]);
        }
        return result;
    }

    public static Object[][][] copy(Object[][][] tables)
    {
        if (tables == null) {
            return null;
        }
        Object[][][] result = new Object[tables.length][][];
        for (int i = 0; i < tables.length; i++) {
            result[i] = copy(tables[i]);
        }
        return result;
    }

    public static Object[][] toTable(Object[][] table)
    {
        return copy(table);
    }
}
