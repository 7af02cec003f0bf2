package com.qualara.math.matrix;

/**
 * A dense symmetric n x n matrix stored in full (both triangles), row by row: element (i, j) is
 * at i * n + j. Setting (i, j) also sets (j, i).
 */
public class DenseSymSquareMatrix implements SymMatrix {

    /** order of the matrix */
    private final int nRows;
    /** the elements, row by row */
    private final double[] matrix;

    /**
     * Creates an n x n zero matrix (n below 0 gives 0).
     */
    public DenseSymSquareMatrix(int n) {
        nRows = Math.max(0, n);
        matrix = new double[nRows * nRows];
    }

    @Override
    public int getNRows() {
        return nRows;
    }

    @Override
    public int getNCols() {
        return nRows;
    }

    /**
     * @return the element array itself (row by row, both triangles)
     */
    public double[] getMatrix() {
        return matrix;
    }

    @Override
    public double getElem(int iRow, int iCol) {
        return matrix[iRow * nRows + iCol];
    }

    @Override
    public void setElem(int iRow, int iCol, double value) {
        matrix[iRow * nRows + iCol] = value;
        matrix[iCol * nRows + iRow] = value;
    }
}
