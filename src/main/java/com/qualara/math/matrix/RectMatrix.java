package com.qualara.math.matrix;

/**
 * A general (rectangular) matrix with the row and column operations used to build and transform
 * contrast and design matrices.
 */
public interface RectMatrix extends BaseMatrix {

    /** @return a new array holding row iRow */
    double[] getRow(int iRow);

    /** @return true if every element of row iRow is zero */
    boolean isRowZero(int row);

    /**
     * Sets the size to nRows x nCols; elements are not kept.
     */
    void resize(int nRows, int nCols);

    /**
     * @return the product of this matrix with the column vector inp (this * inp), or null if inp
     *         is too short
     */
    double[] computeRV(double[] inp);

    /**
     * @return the product of the row vector inp with this matrix (inp' * this), or null if inp is
     *         too short
     */
    double[] computeVR(double[] inp);

    /**
     * Replaces this matrix by rows firstRow to lastRow (inclusive) of source.
     *
     * @return false if the range is invalid for source
     */
    boolean copyRows(RectMatrix source, int firstRow, int lastRow);

    /**
     * Writes into outMatrix a block diagonal matrix holding blockCount copies of this matrix.
     *
     * @return false if blockCount is not positive
     */
    boolean createBlockDiagonal(int blockCount, RectMatrix outMatrix);

    /**
     * Writes into outMatrix the columns of this matrix listed in cols, in that order.
     *
     * @return the number of columns copied
     */
    int extractColumns(int[] cols, RectMatrix outMatrix);

    /**
     * Writes into outMatrix the rows of this matrix listed in rows, in that order.
     *
     * @return the number of rows copied
     */
    int extractRows(int[] rows, RectMatrix outMatrix);

    /**
     * Writes into outMatrix this matrix with shift zero columns inserted in front of it (the
     * output has getNCols() + shift columns).
     *
     * @return false if shift is negative
     */
    boolean shiftColumns(int shift, RectMatrix outMatrix);
}
