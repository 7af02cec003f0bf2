package com.qualara.math.matrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A dense rectangular matrix stored by rows in one array: element (i, j) is at i * nCols + j.
 * {@link #getMatrix()} hands out that array itself, so callers may read and write it directly.
 */
public class DenseRectMatrix implements RectMatrix {

    /** number of rows */
    protected int nRows;
    /** number of columns */
    protected int nCols;
    /** the elements, row by row */
    protected double[] matrix;

    /**
     * Creates an empty 0 x 0 matrix.
     */
    public DenseRectMatrix() {
        this(0, 0);
    }

    /**
     * Creates an nRows x nCols zero matrix (negative sizes give 0).
     */
    public DenseRectMatrix(int nRows, int nCols) {
        this.nRows = Math.max(0, nRows);
        this.nCols = Math.max(0, nCols);
        matrix = new double[this.nRows * this.nCols];
    }

    /**
     * Creates a copy of other.
     */
    public DenseRectMatrix(DenseRectMatrix other) {
        nRows = other.nRows;
        nCols = other.nCols;
        matrix = other.matrix.clone();
    }

    @Override
    public int getNRows() {
        return nRows;
    }

    @Override
    public int getNCols() {
        return nCols;
    }

    /**
     * @return the element array itself (row by row)
     */
    public double[] getMatrix() {
        return matrix;
    }

    @Override
    public double getElem(int iRow, int iCol) {
        return matrix[iRow * nCols + iCol];
    }

    @Override
    public void setElem(int iRow, int iCol, double value) {
        matrix[iRow * nCols + iCol] = value;
    }

    @Override
    public double[] getRow(int iRow) {
        double[] row = new double[nCols];
        System.arraycopy(matrix, iRow * nCols, row, 0, nCols);
        return row;
    }

    @Override
    public boolean isRowZero(int row) {
        int off = row * nCols;
        for (int j = 0; j < nCols; j++) {
            if (matrix[off + j] != 0.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the size to nRows x nCols with every element zero.
     */
    @Override
    public void resize(int nRows, int nCols) {
        this.nRows = Math.max(0, nRows);
        this.nCols = Math.max(0, nCols);
        if (matrix.length == this.nRows * this.nCols) {
            Arrays.fill(matrix, 0.0);
        } else {
            matrix = new double[this.nRows * this.nCols];
        }
    }

    /**
     * Same as {@link #resize(int, int)}.
     */
    public void setNRowsCols(int nRows, int nCols) {
        resize(nRows, nCols);
    }

    /** Sets every element to zero. */
    public void clear() {
        Arrays.fill(matrix, 0.0);
    }

    /**
     * Replaces this matrix by its transpose (nRows and nCols swap).
     */
    public void transpose() {
        double[] t = new double[matrix.length];
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j < nCols; j++) {
                t[j * nRows + i] = matrix[i * nCols + j];
            }
        }
        int r = nRows;
        nRows = nCols;
        nCols = r;
        matrix = t;
    }

    /**
     * Makes target an equal copy of this matrix (target is resized as needed).
     */
    public void copyTo(DenseRectMatrix target) {
        if (target == this) {
            return;
        }
        target.nRows = nRows;
        target.nCols = nCols;
        if (target.matrix.length != matrix.length) {
            target.matrix = new double[matrix.length];
        }
        System.arraycopy(matrix, 0, target.matrix, 0, matrix.length);
    }

    /**
     * Replaces this matrix by nRowsToCopy rows of source starting at row firstRow; this matrix
     * gets nRowsToCopy rows and the columns of source.
     *
     * @return false (and nothing changed) if the rows do not exist in source
     */
    @Override
    public boolean copyRows(RectMatrix source, int firstRow, int nRowsToCopy) {
        if (source == null || firstRow < 0 || nRowsToCopy < 0 || firstRow + nRowsToCopy > source.getNRows()) {
            return false;
        }
        int cols = source.getNCols();
        double[] values = new double[nRowsToCopy * cols];
        for (int i = 0; i < nRowsToCopy; i++) {
            for (int j = 0; j < cols; j++) {
                values[i * cols + j] = source.getElem(firstRow + i, j);
            }
        }
        nRows = nRowsToCopy;
        nCols = cols;
        matrix = values;
        return true;
    }

    /**
     * Copies column col of source into row row of this matrix.
     *
     * @return false if the indices are out of range or source has more rows than this matrix has
     *         columns
     */
    public boolean copyColToRow(RectMatrix source, int col, int row) {
        if (source == null || col < 0 || col >= source.getNCols() || row < 0 || row >= nRows
                || source.getNRows() > nCols) {
            return false;
        }
        int off = row * nCols;
        for (int i = 0; i < source.getNRows(); i++) {
            matrix[off + i] = source.getElem(i, col);
        }
        return true;
    }

    /**
     * Computes this * inpMatr into outMatr (resized to this.nRows x inpMatr.nCols).
     *
     * @return false if the inner dimensions differ
     */
    public boolean computeMatrixProduct(DenseRectMatrix inpMatr, DenseRectMatrix outMatr) {
        if (inpMatr == null || outMatr == null || nCols != inpMatr.nRows) {
            return false;
        }
        int m = inpMatr.nCols;
        double[] res = new double[nRows * m];
        for (int i = 0; i < nRows; i++) {
            int offA = i * nCols;
            int offR = i * m;
            for (int k = 0; k < nCols; k++) {
                double a = matrix[offA + k];
                if (a != 0.0) {
                    int offB = k * m;
                    for (int j = 0; j < m; j++) {
                        res[offR + j] += a * inpMatr.matrix[offB + j];
                    }
                }
            }
        }
        outMatr.nRows = nRows;
        outMatr.nCols = m;
        outMatr.matrix = res;
        return true;
    }

    @Override
    public double[] computeRV(double[] inp) {
        if (inp == null || inp.length < nCols) {
            return null;
        }
        double[] res = new double[nRows];
        for (int i = 0; i < nRows; i++) {
            int off = i * nCols;
            double sum = 0.0;
            for (int j = 0; j < nCols; j++) {
                sum += matrix[off + j] * inp[j];
            }
            res[i] = sum;
        }
        return res;
    }

    @Override
    public double[] computeVR(double[] inp) {
        if (inp == null || inp.length < nRows) {
            return null;
        }
        double[] res = new double[nCols];
        for (int i = 0; i < nRows; i++) {
            int off = i * nCols;
            double v = inp[i];
            for (int j = 0; j < nCols; j++) {
                res[j] += v * matrix[off + j];
            }
        }
        return res;
    }

    @Override
    public boolean createBlockDiagonal(int blockCount, RectMatrix outMatrix) {
        if (blockCount <= 0 || outMatrix == null) {
            return false;
        }
        outMatrix.resize(nRows * blockCount, nCols * blockCount);
        for (int b = 0; b < blockCount; b++) {
            for (int i = 0; i < nRows; i++) {
                for (int j = 0; j < nCols; j++) {
                    outMatrix.setElem(b * nRows + i, b * nCols + j, matrix[i * nCols + j]);
                }
            }
        }
        return true;
    }

    @Override
    public int extractColumns(int[] cols, RectMatrix outMatrix) {
        int n = 0;
        for (int c : cols) {
            if (c >= 0 && c < nCols) {
                n++;
            }
        }
        outMatrix.resize(nRows, n);
        int k = 0;
        for (int c : cols) {
            if (c >= 0 && c < nCols) {
                for (int i = 0; i < nRows; i++) {
                    outMatrix.setElem(i, k, matrix[i * nCols + c]);
                }
                k++;
            }
        }
        return n;
    }

    @Override
    public int extractRows(int[] rows, RectMatrix outMatrix) {
        int n = 0;
        for (int r : rows) {
            if (r >= 0 && r < nRows) {
                n++;
            }
        }
        outMatrix.resize(n, nCols);
        int k = 0;
        for (int r : rows) {
            if (r >= 0 && r < nRows) {
                for (int j = 0; j < nCols; j++) {
                    outMatrix.setElem(k, j, matrix[r * nCols + j]);
                }
                k++;
            }
        }
        return n;
    }

    @Override
    public boolean shiftColumns(int shift, RectMatrix outMatrix) {
        if (shift < 0 || outMatrix == null) {
            return false;
        }
        outMatrix.resize(nRows, nCols + shift);
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j < nCols; j++) {
                outMatrix.setElem(i, j + shift, matrix[i * nCols + j]);
            }
        }
        return true;
    }

    /**
     * Extracts a maximal set of linearly independent rows. Rows are taken in order; a row is kept
     * when what remains of it after removing its projection on the rows kept before still has a
     * squared length above tol times its own squared length (modified Gram-Schmidt).
     *
     * @param tol relative tolerance of linear dependence
     * @param outMatrix receives the kept rows, in their original order
     * @param rowIndices receives the indices of the kept rows (needs room for getNRows() entries)
     * @param checkZeroRows when true, rows that are entirely zero are skipped without a test
     * @return the number of rows kept (the rank), or -1 if rowIndices is too short
     */
    public int extractFullRank(double tol, DenseRectMatrix outMatrix, int[] rowIndices, boolean checkZeroRows) {
        if (rowIndices == null || outMatrix == null) {
            return -1;
        }
        double[][] basis = new double[Math.min(nRows, nCols) + 1][];
        int rank = 0;
        for (int i = 0; i < nRows; i++) {
            if (checkZeroRows && isRowZero(i)) {
                continue;
            }
            double[] r = getRow(i);
            double norm0 = 0.0;
            for (double v : r) {
                norm0 += v * v;
            }
            if (norm0 == 0.0 || rank >= nCols) {
                continue;
            }
            for (int b = 0; b < rank; b++) {
                double dot = 0.0;
                for (int j = 0; j < nCols; j++) {
                    dot += r[j] * basis[b][j];
                }
                for (int j = 0; j < nCols; j++) {
                    r[j] -= dot * basis[b][j];
                }
            }
            double norm = 0.0;
            for (double v : r) {
                norm += v * v;
            }
            if (norm > tol * norm0) {
                double s = 1.0 / Math.sqrt(norm);
                for (int j = 0; j < nCols; j++) {
                    r[j] *= s;
                }
                if (rank >= rowIndices.length) {
                    return -1;
                }
                basis[rank] = r;
                rowIndices[rank] = i;
                rank++;
            }
        }
        int[] rows = Arrays.copyOf(rowIndices, rank);
        extractRows(rows, outMatrix);
        return rank;
    }

    /**
     * Writes the number of rows, the number of columns and the elements.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(nRows);
        dataOutput.writeInt(nCols);
        for (double v : matrix) {
            dataOutput.writeDouble(v);
        }
    }

    /**
     * Reads what {@link #writeObject(DataOutput)} wrote into this matrix.
     *
     * @return this matrix
     */
    public Object readObject(DataInput dataInput) throws IOException {
        int r = dataInput.readInt();
        int c = dataInput.readInt();
        if (r < 0 || c < 0) {
            throw new IOException("Invalid matrix size: " + r + " x " + c);
        }
        nRows = r;
        nCols = c;
        matrix = new double[r * c];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = dataInput.readDouble();
        }
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DenseRectMatrix)) {
            return false;
        }
        DenseRectMatrix o = (DenseRectMatrix) obj;
        return nRows == o.nRows && nCols == o.nCols && Arrays.equals(matrix, o.matrix);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * nRows + nCols) + Arrays.hashCode(matrix);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DenseRectMatrix ").append(nRows).append('x').append(nCols).append(" [");
        for (int i = 0; i < nRows; i++) {
            if (i > 0) {
                sb.append("; ");
            }
            for (int j = 0; j < nCols; j++) {
                if (j > 0) {
                    sb.append(", ");
                }
                sb.append(matrix[i * nCols + j]);
            }
        }
        return sb.append(']').toString();
    }
}
