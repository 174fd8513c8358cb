/*
 * Checks DoubleArrays on small matrices whose results can be worked by hand: a product, a Gram
 * matrix built from a transpose, and an inverse that multiplies back to the identity or is null
 * for a singular matrix.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DoubleArraysTest
{
    @Test
    void multiplyGivesProductAndGramMatrix()
    {
        double[][] a = { { 1, 2, 3 }, { 4, 5, 6 } };
        double[][] b = { { 7, 8 }, { 9, 10 }, { 11, 12 } };
        // Row 0 of the product is 1·7+2·9+3·11 = 58 and 1·8+2·10+3·12 = 64.
        double[][] ab = DoubleArrays.multiply(a, b, null, false, false, true);
        assertArrayEquals(new double[] { 58, 64 }, ab[0], 1e-12);
        assertArrayEquals(new double[] { 139, 154 }, ab[1], 1e-12);
        // b == null: aᵀa, from the precomputed transpose as CalibrationWorker passes it
        double[][] gram = DoubleArrays.multiply(a, null, DoubleArrays.transpose(a), true, false, true);
        // Row 0 of the 3 x 3 result is 1·1+4·4 = 17, 1·2+4·5 = 22 and 1·3+4·6 = 27.
        assertArrayEquals(new double[] { 17, 22, 27 }, gram[0], 1e-12);
        assertArrayEquals(new double[] { 27, 36, 45 }, gram[2], 1e-12);
    }

    @Test
    void invertGivesInverseOrNullWhenSingular()
    {
        // The determinant is 2·(4·6 − 7·2) = 20, so m has an inverse.
        double[][] m = { { 4, 7, 0 }, { 2, 6, 0 }, { 0, 0, 2 } };
        double[][] product = DoubleArrays.multiply(m, DoubleArrays.invert(m), null, false, false, false);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(DoubleArrays.identity(3)[i], product[i], 1e-12);
        }
        // The rows 1 2 and 2 4 give determinant 1·4 − 2·2 = 0.
        assertNull(DoubleArrays.invert(new double[][] { { 1, 2 }, { 2, 4 } }));
    }
}
