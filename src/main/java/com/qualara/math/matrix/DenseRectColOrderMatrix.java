package com.qualara.math.matrix;

/**
 * A dense rectangular matrix stored by columns: element (i, j) is at j * nRows + i. It is built
 * as a copy of a row-ordered {@link DenseRectMatrix}, so that products of a square matrix with it
 * run down contiguous columns; because it is a copy, the results may be written back into the
 * matrix it was made from.
 */
public class DenseRectColOrderMatrix {

    /** number of rows */
    private final int nRows;
    /** number of columns */
    private final int nCols;
    /** the elements, column by column */
    private final double[] matrix;

    /**
     * Creates a column-ordered copy of source.
     */
    public DenseRectColOrderMatrix(DenseRectMatrix source) {
        nRows = source.getNRows();
        nCols = source.getNCols();
        matrix = new double[nRows * nCols];
        double[] src = source.getMatrix();
        for (int i = 0; i < nRows; i++) {
            int off = i * nCols;
            for (int j = 0; j < nCols; j++) {
                matrix[j * nRows + i] = src[off + j];
            }
        }
    }

    /**
     * Computes S * R, S the full symmetric matrix and R this matrix, into out (resized to R's
     * size if needed).
     *
     * @return false if S is not nRows x nRows
     */
    public boolean computeSR(DenseSymMatrix matS, DenseRectMatrix out) {
        if (matS == null || out == null || matS.getNRows() != nRows) {
            return false;
        }
        double[] s = matS.getMatrix();
        double[] res = new double[nRows * nCols];
        double[] rowS = new double[nRows];
        for (int i = 0; i < nRows; i++) {
            // row i of the full symmetric matrix from the packed lower triangle
            int rowStart = i * (i + 1) / 2;
            for (int k = 0; k <= i; k++) {
                rowS[k] = s[rowStart + k];
            }
            for (int k = i + 1; k < nRows; k++) {
                rowS[k] = s[k * (k + 1) / 2 + i];
            }
            for (int j = 0; j < nCols; j++) {
                int col = j * nRows;
                double sum = 0.0;
                for (int k = 0; k < nRows; k++) {
                    sum += rowS[k] * matrix[col + k];
                }
                res[i * nCols + j] = sum;
            }
        }
        store(res, out);
        return true;
    }

    /**
     * Computes L * R, L the lower triangle of matL taken as a lower triangular matrix (a
     * Cholesky factor or its inverse) and R this matrix, into out (resized to R's size if needed).
     *
     * @return false if matL is not nRows x nRows
     */
    public boolean computeLR(DenseSymMatrix matL, DenseRectMatrix out) {
        if (matL == null || out == null || matL.getNRows() != nRows) {
            return false;
        }
        double[] l = matL.getMatrix();
        double[] res = new double[nRows * nCols];
        for (int i = 0; i < nRows; i++) {
            int rowStart = i * (i + 1) / 2;
            for (int j = 0; j < nCols; j++) {
                int col = j * nRows;
                double sum = 0.0;
                for (int k = 0; k <= i; k++) {
                    sum += l[rowStart + k] * matrix[col + k];
                }
                res[i * nCols + j] = sum;
            }
        }
        store(res, out);
        return true;
    }

    private void store(double[] res, DenseRectMatrix out) {
        if (out.getNRows() != nRows || out.getNCols() != nCols) {
            out.resize(nRows, nCols);
        }
        System.arraycopy(res, 0, out.getMatrix(), 0, res.length);
    }
}
