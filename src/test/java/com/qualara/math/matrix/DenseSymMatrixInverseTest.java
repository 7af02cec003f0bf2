/*
 * Tests DenseSymMatrix.cholInverse on two 3x3 matrices built from their lower triangles. The first
 * is positive definite, and its computed inverse is compared entry by entry with exact fractions.
 * The second is singular, and the overload taking a CCBitSet reports which columns were kept.
 */
package com.qualara.math.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.math.statistics.CCBitSet;

import org.junit.jupiter.api.Test;

/**
 * The Cholesky inverse of a symmetric matrix against its exact inverse, and the generalized
 * inverse of a singular one.
 */
class DenseSymMatrixInverseTest {

    /**
     * Sets only the entries at or below the diagonal: row i of the argument gives the i+1 values
     * (i,0) to (i,i).
     */
    private static DenseSymMatrix sym(double[][] lower) {
        DenseSymMatrix m = new DenseSymMatrix(lower.length);
        for (int i = 0; i < lower.length; i++) {
            for (int j = 0; j <= i; j++) {
                m.setElem(i, j, lower[i][j]);
            }
        }
        return m;
    }

    @Test
    void choleskyInverseMatchesExactInverse() {
        // A = [4 2 .6; 2 2 .4; .6 .4 1], exact inverse by Gauss-Jordan in fractions
        DenseSymMatrix a = sym(new double[][] {{4}, {2, 2}, {0.6, 0.4, 1}});
        // Check of one entry: row 0 of A times column 0 here is 4*23/45 - 2*22/45 - 0.6/9 = (92 -
        // 44 - 3)/45 = 1.
        double[][] expected = {{23.0 / 45, -22.0 / 45, -1.0 / 9}, {-22.0 / 45, 91.0 / 90, -1.0 / 9},
            {-1.0 / 9, -1.0 / 9, 10.0 / 9}};
        DenseSymMatrix inv = new DenseSymMatrix(3);
        assertEquals(0, a.cholInverse(a.getDiagonal(), 1e-12, inv));
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                assertEquals(expected[i][j], inv.getElem(i, j), 1e-12);
            }
        }
        // the input is unchanged
        assertEquals(0.6, a.getElem(2, 0), 0.0);
    }

    @Test
    void redundantColumnGetsZeroRowInGeneralizedInverse() {
        // column 1 is twice column 0: B = [1 2 0; 2 4 0; 0 0 4]
        DenseSymMatrix b = sym(new double[][] {{1}, {2, 4}, {0, 0, 4}});
        DenseSymMatrix inv = new DenseSymMatrix(3);
        CCBitSet nonRedundant = new CCBitSet(3);
        // The full-rank case above was expected to return 0, and this case 1. The bit set is
        // expected to read 101, with column 1 cleared.
        assertEquals(1, b.cholInverse(b.getDiagonal(), 1e-12, inv, nonRedundant));
        assertEquals("101", nonRedundant.toString());
        // With column 1 dropped, the rest is [1 0; 0 4], so 1 and 1/4 are expected on the
        // diagonal, and row and column 1 exactly zero.
        assertEquals(1.0, inv.getElem(0, 0), 1e-12);
        assertEquals(0.0, inv.getElem(1, 1), 0.0);
        assertEquals(0.0, inv.getElem(1, 0), 0.0);
        assertEquals(0.25, inv.getElem(2, 2), 1e-12);
    }
}
