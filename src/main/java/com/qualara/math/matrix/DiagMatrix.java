package com.qualara.math.matrix;

import java.util.Arrays;

/**
 * A square diagonal matrix; only the diagonal is stored.
 */
public class DiagMatrix implements BaseMatrix {

    /** the diagonal */
    private double[] diag;

    /**
     * Creates an n x n zero diagonal matrix (n below 0 gives 0).
     */
    public DiagMatrix(int n) {
        diag = new double[Math.max(0, n)];
    }

    /**
     * @return the stored diagonal itself, so writes through it change the matrix
     */
    public double[] getMatrix() {
        return diag;
    }

    @Override
    public int getNRows() {
        return diag.length;
    }

    @Override
    public int getNCols() {
        return diag.length;
    }

    @Override
    public double getElem(int iRow, int iCol) {
        return iRow == iCol ? diag[iRow] : 0.0;
    }

    /**
     * Sets a diagonal element; off-diagonal positions are ignored.
     */
    @Override
    public void setElem(int iRow, int iCol, double value) {
        if (iRow == iCol) {
            diag[iRow] = value;
        }
    }

    @Override
    public String toString() {
        return "DiagMatrix" + Arrays.toString(diag);
    }
}
