package com.qualara.math.matrix;

import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A dense symmetric n x n matrix. Only the lower triangle is stored, packed row by row in one
 * array: element (i, j) with j &lt;= i is at i*(i+1)/2 + j, so the diagonal of row i sits at
 * i*(i+3)/2. {@link #getMatrix()} hands out that array itself.
 * <p>
 * The methods whose names start with "lT" treat the stored lower triangle as a lower triangular
 * matrix L, typically the Cholesky factor made by {@link #lTChol}: A = L * L'. A column that the
 * decomposition finds linearly dependent on the columns before it (a redundant parameter) gets a
 * zero column in L, and every later lT operation skips it, which yields generalized inverses and
 * solutions with zeros for the redundant parameters. Redundancy is reported through a
 * {@link CCBitSet} in which a set bit marks a non-redundant column.
 */
public class DenseSymMatrix implements SymMatrix, Cloneable {

    /** order of the matrix */
    private int nRows;
    /** the lower triangle, packed row by row */
    private double[] matrix;

    /**
     * Creates an empty 0 x 0 matrix.
     */
    public DenseSymMatrix() {
        this(0);
    }

    /**
     * Creates an n x n zero matrix (n below 0 gives 0).
     */
    public DenseSymMatrix(int n) {
        nRows = Math.max(0, n);
        matrix = new double[packedSize(nRows)];
    }

    /**
     * Creates a copy of other.
     */
    public DenseSymMatrix(DenseSymMatrix other) {
        nRows = other.nRows;
        matrix = other.matrix.clone();
    }

    private static int packedSize(int n) {
        return n * (n + 1) / 2;
    }

    private static int idx(int i, int j) {
        return i >= j ? i * (i + 1) / 2 + j : j * (j + 1) / 2 + i;
    }

    // ------------------------------------------------------------------ size and elements

    @Override
    public int getNRows() {
        return nRows;
    }

    @Override
    public int getNCols() {
        return nRows;
    }

    /**
     * Sets the order to n. A different order discards the elements (the matrix becomes zero); the
     * same order keeps them.
     */
    public void setNRows(int n) {
        int m = Math.max(0, n);
        if (m != nRows) {
            nRows = m;
            matrix = new double[packedSize(m)];
        }
    }

    /**
     * @return the packed lower triangle itself
     */
    public double[] getMatrix() {
        return matrix;
    }

    @Override
    public double getElem(int iRow, int iCol) {
        return matrix[idx(iRow, iCol)];
    }

    /**
     * Sets element (iRow, iCol) and, by symmetry, (iCol, iRow).
     */
    @Override
    public void setElem(int iRow, int iCol, double value) {
        matrix[idx(iRow, iCol)] = value;
    }

    /** Sets every element to zero. */
    public void clear() {
        Arrays.fill(matrix, 0.0);
    }

    /** Negates every element. */
    public void changeSign() {
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = -matrix[i];
        }
    }

    /** Multiplies every element by value. */
    public void multiplyByNumber(double value) {
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] *= value;
        }
    }

    /** Adds value to every diagonal element. */
    public void addConstToDiagonal(double value) {
        for (int i = 0; i < nRows; i++) {
            matrix[i * (i + 3) / 2] += value;
        }
    }

    /**
     * Makes target an equal copy of this matrix (target is resized as needed).
     */
    public void copyTo(DenseSymMatrix target) {
        if (target == this) {
            return;
        }
        target.nRows = nRows;
        if (target.matrix.length != matrix.length) {
            target.matrix = new double[matrix.length];
        }
        System.arraycopy(matrix, 0, target.matrix, 0, matrix.length);
    }

    /**
     * @return a new array holding the full row iRow
     */
    public double[] getRow(int iRow) {
        double[] row = new double[nRows];
        getRow(iRow, row);
        return row;
    }

    /**
     * Copies the full row iRow into row.
     *
     * @return false if iRow is out of range or row is too short
     */
    public boolean getRow(int iRow, double[] row) {
        if (iRow < 0 || iRow >= nRows || row == null || row.length < nRows) {
            return false;
        }
        int start = iRow * (iRow + 1) / 2;
        System.arraycopy(matrix, start, row, 0, iRow + 1);
        for (int j = iRow + 1; j < nRows; j++) {
            row[j] = matrix[j * (j + 1) / 2 + iRow];
        }
        return true;
    }

    /**
     * @return a new array holding the diagonal
     */
    public double[] getDiagonal() {
        double[] diag = new double[nRows];
        getDiagonal(diag);
        return diag;
    }

    /**
     * Copies the diagonal into diag.
     *
     * @return false if diag is too short
     */
    public boolean getDiagonal(double[] diag) {
        if (diag == null || diag.length < nRows) {
            return false;
        }
        for (int i = 0; i < nRows; i++) {
            diag[i] = matrix[i * (i + 3) / 2];
        }
        return true;
    }

    /**
     * Copies the diagonal into diag as the reference diagonal of a later
     * {@link #lTChol(double[], double, CCBitSet, boolean)} or {@link #cholInverse}: an element not
     * above tol (an empty or invalid column) becomes 0, which makes that column redundant.
     *
     * @return false if diag is too short; otherwise true if no element had to be zeroed
     */
    public boolean getNCheckDiagonal(double[] diag, double tol) {
        if (!getDiagonal(diag)) {
            return false;
        }
        boolean allValid = true;
        for (int i = 0; i < nRows; i++) {
            if (!(diag[i] > tol)) {
                diag[i] = 0.0;
                allValid = false;
            }
        }
        return allValid;
    }

    /**
     * Copies the diagonal into diag as a reference diagonal, replacing every element not above tol
     * by replacement, so that the relative tolerance test of the decomposition becomes an
     * absolute one for those columns.
     *
     * @return false if diag is too short; otherwise true if no element had to be replaced
     */
    public boolean getNCheckDiagonalOld(double[] diag, double tol, double replacement) {
        if (!getDiagonal(diag)) {
            return false;
        }
        boolean allValid = true;
        for (int i = 0; i < nRows; i++) {
            if (!(diag[i] > tol)) {
                diag[i] = replacement;
                allValid = false;
            }
        }
        return allValid;
    }

    /**
     * Copies the elements strictly below the diagonal, row by row, into vec (n*(n-1)/2 values).
     *
     * @return false if vec is too short
     */
    public boolean extractBelowDiag(double[] vec) {
        if (vec == null || vec.length < nRows * (nRows - 1) / 2) {
            return false;
        }
        int k = 0;
        for (int i = 1; i < nRows; i++) {
            int start = i * (i + 1) / 2;
            for (int j = 0; j < i; j++) {
                vec[k++] = matrix[start + j];
            }
        }
        return true;
    }

    /**
     * @return a new matrix of order n-1 holding this matrix without its last row and column (for
     *         a cross-product matrix of (X, y): the X'X part)
     */
    public DenseSymMatrix extractFirstNRows() {
        DenseSymMatrix result = new DenseSymMatrix(Math.max(0, nRows - 1));
        System.arraycopy(matrix, 0, result.matrix, 0, result.matrix.length);
        return result;
    }

    /**
     * Copies the leading size x size block into out (resized to size).
     *
     * @return false if size is negative or larger than this matrix
     */
    public boolean extractFirstRows(int size, DenseSymMatrix out) {
        if (out == null || size < 0 || size > nRows) {
            return false;
        }
        out.setNRows(size);
        System.arraycopy(matrix, 0, out.matrix, 0, packedSize(size));
        return true;
    }

    /**
     * @return elements from (inclusive) to to (exclusive) of the last row (for a cross-product
     *         matrix of (X, y) and the range 0 to n-1: X'y)
     */
    public double[] extractPartOfLastRow(int from, int to) {
        int f = Math.max(0, from);
        int t = Math.min(to, nRows);
        double[] part = new double[Math.max(0, t - f)];
        if (nRows > 0) {
            int start = (nRows - 1) * nRows / 2;
            for (int j = f; j < t; j++) {
                part[j - f] = matrix[start + j];
            }
        }
        return part;
    }

    // ------------------------------------------------------------------ updates and products

    /**
     * Adds weight * x * x' (x of length getNRows()), the update of a cross-product matrix by one
     * case.
     */
    public void updateXX(double[] x, double weight) {
        int k = 0;
        for (int i = 0; i < nRows; i++) {
            double wxi = weight * x[i];
            for (int j = 0; j <= i; j++) {
                matrix[k++] += wxi * x[j];
            }
        }
    }

    /**
     * Adds weight * x * x' for a sparse x of n entries: values[k] at position indices[k] (every
     * other element 0); entries sharing a position add up.
     *
     * @return false (and nothing added) if n exceeds the arrays or a position is out of range
     */
    public boolean updateXXSparse(int n, int[] indices, double[] values, double weight) {
        if (indices == null || values == null || n < 0 || n > indices.length || n > values.length) {
            return false;
        }
        for (int k = 0; k < n; k++) {
            if (indices[k] < 0 || indices[k] >= nRows) {
                return false;
            }
        }
        for (int a = 0; a < n; a++) {
            int ia = indices[a];
            double wva = weight * values[a];
            for (int b = 0; b < n; b++) {
                int ib = indices[b];
                if (ib < ia) {
                    matrix[ia * (ia + 1) / 2 + ib] += wva * values[b];
                } else if (ib == ia) {
                    // each ordered pair on the diagonal counts once
                    matrix[ia * (ia + 3) / 2] += wva * values[b];
                }
            }
        }
        return true;
    }

    /**
     * Computes this := a * x + this.
     *
     * @return false (and nothing changed) if x is not of the same order
     */
    public boolean computeAXpY(double a, DenseSymMatrix x) {
        if (x == null || x.nRows != nRows) {
            return false;
        }
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] += a * x.matrix[i];
        }
        return true;
    }

    /**
     * Sets this matrix to v * v', of order v.length.
     */
    public void setToVV(double[] v) {
        setNRows(v.length);
        int k = 0;
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j <= i; j++) {
                matrix[k++] = v[i] * v[j];
            }
        }
    }

    /**
     * Computes S * v into out.
     *
     * @return false if v or out is too short
     */
    public boolean computeSV(double[] v, double[] out) {
        if (v == null || out == null || v.length < nRows || out.length < nRows || v == out) {
            return false;
        }
        Arrays.fill(out, 0, nRows, 0.0);
        int k = 0;
        for (int i = 0; i < nRows; i++) {
            double sum = 0.0;
            double vi = v[i];
            for (int j = 0; j < i; j++) {
                double a = matrix[k++];
                sum += a * v[j];
                out[j] += a * vi;
            }
            sum += matrix[k++] * vi;
            out[i] += sum;
        }
        return true;
    }

    /**
     * @return the quadratic form v' * S * v
     */
    public double computeVSV(double[] v) {
        double sum = 0.0;
        int k = 0;
        for (int i = 0; i < nRows; i++) {
            double off = 0.0;
            for (int j = 0; j < i; j++) {
                off += matrix[k++] * v[j];
            }
            sum += v[i] * (2.0 * off + matrix[k++] * v[i]);
        }
        return sum;
    }

    /**
     * @return the quadratic form x' * S * x of a sparse vector x whose non-zero elements are
     *         values[a] at position indexes[a] (negative indexes are skipped)
     */
    public double computeVSV(int[] indexes, double[] values) {
        int n = Math.min(indexes.length, values.length);
        double sum = 0.0;
        for (int a = 0; a < n; a++) {
            int ia = indexes[a];
            if (ia < 0 || ia >= nRows) {
                continue;
            }
            double va = values[a];
            sum += va * va * matrix[idx(ia, ia)];
            for (int b = 0; b < a; b++) {
                int ib = indexes[b];
                if (ib < 0 || ib >= nRows) {
                    continue;
                }
                sum += 2.0 * va * values[b] * matrix[idx(ia, ib)];
            }
        }
        return sum;
    }

    /**
     * Computes L * v into out, L the stored lower triangle taken as a lower triangular matrix.
     *
     * @return false if v or out is too short
     */
    public boolean computeLV(double[] v, double[] out) {
        if (v == null || out == null || v.length < nRows || out.length < nRows) {
            return false;
        }
        double[] res = new double[nRows];
        int k = 0;
        for (int i = 0; i < nRows; i++) {
            double sum = 0.0;
            for (int j = 0; j <= i; j++) {
                sum += matrix[k++] * v[j];
            }
            res[i] = sum;
        }
        System.arraycopy(res, 0, out, 0, nRows);
        return true;
    }

    /**
     * Computes L * R into out (resized to R's size if needed), L the stored lower triangle taken
     * as a lower triangular matrix.
     *
     * @return false if R does not have getNRows() rows
     */
    public boolean computeLR(DenseRectMatrix matR, DenseRectMatrix out) {
        if (matR == null || out == null || matR.getNRows() != nRows) {
            return false;
        }
        int m = matR.getNCols();
        double[] r = matR.getMatrix();
        double[] res = new double[nRows * m];
        for (int i = 0; i < nRows; i++) {
            int start = i * (i + 1) / 2;
            for (int k = 0; k <= i; k++) {
                double l = matrix[start + k];
                if (l != 0.0) {
                    int offR = k * m;
                    int offO = i * m;
                    for (int j = 0; j < m; j++) {
                        res[offO + j] += l * r[offR + j];
                    }
                }
            }
        }
        if (out.getNRows() != nRows || out.getNCols() != m) {
            out.resize(nRows, m);
        }
        System.arraycopy(res, 0, out.getMatrix(), 0, res.length);
        return true;
    }

    // ------------------------------------------------------------------ determinant

    /**
     * Computes the determinant of this matrix, which is not changed, by LU decomposition with
     * partial pivoting. The result is det[0] * 10^det[1] with 1 &lt;= |det[0]| &lt; 10 (det[0] = 0
     * and det[1] = 0 for a singular matrix).
     *
     * @param tol relative tolerance: a pivot not above tol times the largest absolute element
     *            counts as zero
     * @return the number of zero pivots (0 for a regular matrix), or -1 if det is too short or the
     *         matrix holds missing values
     */
    public int computeDeterminant(double tol, double[] det) {
        if (det == null || det.length < 2) {
            return -1;
        }
        int n = nRows;
        double[][] a = new double[n][n];
        double scale = 0.0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double v = matrix[idx(i, j)];
                if (MissingValue.isMissing(v) || Double.isInfinite(v)) {
                    return -1;
                }
                a[i][j] = v;
                a[j][i] = v;
                scale = Math.max(scale, Math.abs(v));
            }
        }
        double mant = 1.0;
        double exp = 0.0;
        int nZero = 0;
        for (int k = 0; k < n; k++) {
            int p = k;
            for (int i = k + 1; i < n; i++) {
                if (Math.abs(a[i][k]) > Math.abs(a[p][k])) {
                    p = i;
                }
            }
            if (Math.abs(a[p][k]) <= tol * scale || a[p][k] == 0.0) {
                nZero++;
                continue;
            }
            if (p != k) {
                double[] t = a[p];
                a[p] = a[k];
                a[k] = t;
                mant = -mant;
            }
            double piv = a[k][k];
            mant *= piv;
            while (Math.abs(mant) >= 10.0) {
                mant /= 10.0;
                exp += 1.0;
            }
            while (mant != 0.0 && Math.abs(mant) < 1.0) {
                mant *= 10.0;
                exp -= 1.0;
            }
            for (int i = k + 1; i < n; i++) {
                double f = a[i][k] / piv;
                if (f != 0.0) {
                    for (int j = k + 1; j < n; j++) {
                        a[i][j] -= f * a[k][j];
                    }
                }
            }
        }
        if (nZero > 0) {
            det[0] = 0.0;
            det[1] = 0.0;
        } else {
            det[0] = mant;
            det[1] = exp;
        }
        return nZero;
    }

    // ------------------------------------------------------------------ Cholesky decomposition

    /**
     * The Cholesky decomposition A = L * L' in place (the lower triangle becomes L).
     *
     * @param ref reference diagonal for the relative test
     * @param absTol a column whose reference diagonal is not above absTol, or whose pivot is not
     *            above it, is redundant
     * @param relTol a column whose pivot is not above relTol times its reference diagonal is
     *            redundant
     * @param adjTol when positive, a failing column with a valid reference diagonal is kept with
     *            its pivot raised to adjTol times the reference diagonal (adjusted decomposition)
     * @param checkNegative when true a clearly negative pivot (matrix not positive semidefinite)
     *            makes the decomposition fail
     * @return the number of redundant columns, or -1 on failure
     */
    private int cholesky(double[] ref, double absTol, double relTol, double adjTol, boolean checkNegative,
            double[] minDiag, CCBitSet nonRedund) {
        if (ref == null || ref.length < nRows) {
            return -1;
        }
        for (double v : matrix) {
            if (MissingValue.isMissing(v) || Double.isInfinite(v)) {
                return -1;
            }
        }
        if (nonRedund != null && nonRedund.size() < nRows) {
            nonRedund.resize(nRows);
        }
        int nZero = 0;
        double minD = Double.MAX_VALUE;
        for (int j = 0; j < nRows; j++) {
            int rowJ = j * (j + 1) / 2;
            double d = matrix[rowJ + j];
            for (int k = 0; k < j; k++) {
                double l = matrix[rowJ + k];
                d -= l * l;
            }
            double r = ref[j];
            boolean redundant = !(r > absTol) || d <= absTol || d <= relTol * r;
            if (redundant && checkNegative && d < -Math.max(absTol, relTol * Math.abs(r))) {
                return -1;
            }
            if (redundant && adjTol > 0.0 && r > absTol) {
                d = Math.max(Math.abs(d), adjTol * r);
                redundant = false;
            }
            if (redundant) {
                nZero++;
                for (int i = j; i < nRows; i++) {
                    matrix[i * (i + 1) / 2 + j] = 0.0;
                }
                if (nonRedund != null) {
                    nonRedund.set(j, false);
                }
                continue;
            }
            double ljj = Math.sqrt(d);
            matrix[rowJ + j] = ljj;
            if (ljj < minD) {
                minD = ljj;
            }
            for (int i = j + 1; i < nRows; i++) {
                int rowI = i * (i + 1) / 2;
                double s = matrix[rowI + j];
                for (int k = 0; k < j; k++) {
                    s -= matrix[rowI + k] * matrix[rowJ + k];
                }
                matrix[rowI + j] = s / ljj;
            }
            if (nonRedund != null) {
                nonRedund.set(j, true);
            }
        }
        if (minDiag != null && minDiag.length > 0) {
            minDiag[0] = minD == Double.MAX_VALUE ? MissingValue.getMissing() : minD;
        }
        return nZero;
    }

    /**
     * Replaces this matrix by its Cholesky factor L (A = L * L') in the lower triangle. A column
     * is redundant, and gets a zero column in L, when its original diagonal or its pivot (what is
     * left of the diagonal after the columns before it) is not above tol, or when the pivot is not
     * above diagTol times the original diagonal.
     *
     * @param tol absolute tolerance
     * @param diagTol relative tolerance of the pivots
     * @param minDiag receives in [0] the smallest diagonal element of L among the non-redundant
     *            columns (missing if there is none)
     * @param nonRedund receives the non-redundant columns (resized to getNRows() if smaller)
     * @param checkNegative when true, a clearly negative pivot (the matrix is not positive
     *            semidefinite) makes the method fail instead of marking the column redundant
     * @return the number of redundant columns, or -1 if the matrix holds missing values (or on a
     *         negative pivot with checkNegative)
     */
    public int lTChol(double tol, double diagTol, double[] minDiag, CCBitSet nonRedund, boolean checkNegative) {
        return cholesky(getDiagonal(), tol, diagTol, 0.0, checkNegative, minDiag, nonRedund);
    }

    /**
     * Same as {@link #lTChol(double, double, double[], CCBitSet, boolean)} without reporting the
     * redundant columns.
     */
    public int lTChol(double tol, double diagTol, double[] minDiag, boolean checkNegative) {
        return cholesky(getDiagonal(), tol, diagTol, 0.0, checkNegative, minDiag, null);
    }

    /**
     * Cholesky decomposition against a given reference diagonal (see
     * {@link #getNCheckDiagonal(double[], double)}): column j is redundant when diag[j] is not
     * positive or its pivot is not above tol * diag[j].
     *
     * @return the number of redundant columns, or -1 if diag is too short or the matrix holds
     *         missing values
     */
    public int lTChol(double[] diag, double tol, CCBitSet nonRedund, boolean checkNegative) {
        return cholesky(diag, 0.0, tol, 0.0, checkNegative, null, nonRedund);
    }

    /**
     * Adjusted Cholesky decomposition, for Newton steps on a Hessian that is not positive
     * definite: like {@link #lTChol(double, double, double[], CCBitSet, boolean)}, but a column
     * whose pivot fails the tests is kept, its pivot replaced by max(|pivot|, diagTol * original
     * diagonal), so that L * L' is a positive definite modification of the matrix. Only columns
     * whose original diagonal is not above tol (empty columns) are still redundant.
     *
     * @return the number of redundant columns, or -1 on failure
     */
    public int AdjlTChol(double tol, double diagTol, double[] minDiag, CCBitSet nonRedund, boolean checkNegative) {
        return cholesky(getDiagonal(), tol, diagTol, diagTol > 0.0 ? diagTol : tol, checkNegative, minDiag,
                nonRedund);
    }

    private int countZeroDiag() {
        int n = 0;
        for (int i = 0; i < nRows; i++) {
            if (matrix[i * (i + 3) / 2] == 0.0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Solves (L * L') x = b with the Cholesky factor held in this matrix. Redundant columns (zero
     * diagonal) get x = 0, which gives the generalized-inverse solution.
     *
     * @return the number of redundant columns, or -1 if b or x is too short
     */
    public int lTSubstitute(double[] b, double[] x) {
        if (b == null || x == null || b.length < nRows || x.length < nRows) {
            return -1;
        }
        double[] y = new double[nRows];
        int nZero = 0;
        // forward: L y = b
        for (int i = 0; i < nRows; i++) {
            int rowI = i * (i + 1) / 2;
            double lii = matrix[rowI + i];
            if (lii == 0.0) {
                y[i] = 0.0;
                nZero++;
                continue;
            }
            double s = b[i];
            for (int k = 0; k < i; k++) {
                s -= matrix[rowI + k] * y[k];
            }
            y[i] = s / lii;
        }
        // backward: L' x = y
        for (int i = nRows - 1; i >= 0; i--) {
            double lii = matrix[i * (i + 3) / 2];
            if (lii == 0.0) {
                y[i] = 0.0;
                continue;
            }
            double s = y[i];
            for (int k = i + 1; k < nRows; k++) {
                s -= matrix[k * (k + 1) / 2 + i] * y[k];
            }
            y[i] = s / lii;
        }
        System.arraycopy(y, 0, x, 0, nRows);
        return nZero;
    }

    /**
     * Replaces the lower triangular L held here by its inverse (lower triangular as well). Rows
     * and columns with a zero diagonal stay zero.
     */
    private void invertLowerTriangle() {
        int n = nRows;
        double[] inv = new double[matrix.length];
        for (int j = 0; j < n; j++) {
            double ljj = matrix[j * (j + 3) / 2];
            if (ljj == 0.0) {
                continue;
            }
            inv[j * (j + 3) / 2] = 1.0 / ljj;
            for (int i = j + 1; i < n; i++) {
                int rowI = i * (i + 1) / 2;
                double lii = matrix[rowI + i];
                if (lii == 0.0) {
                    continue;
                }
                double s = 0.0;
                for (int k = j; k < i; k++) {
                    s += matrix[rowI + k] * inv[k * (k + 1) / 2 + j];
                }
                inv[rowI + j] = -s / lii;
            }
        }
        matrix = inv;
    }

    /**
     * Replaces the lower triangular L held here by L^-1 and computes the determinant of L, the
     * product of its diagonal, as det[0] * base^det[1] with 1 &lt;= |det[0]| &lt; base (0 and 0
     * when a diagonal element is zero). Rows and columns with a zero diagonal stay zero.
     *
     * @return the number of zero diagonal elements, or -1 if det is too short or base &lt; 2
     */
    public int lTDetInverse(double[] det, int base) {
        if (det == null || det.length < 2 || base < 2) {
            return -1;
        }
        int nZero = countZeroDiag();
        if (nZero > 0) {
            det[0] = 0.0;
            det[1] = 0.0;
        } else {
            double mant = 1.0;
            double exp = 0.0;
            for (int i = 0; i < nRows; i++) {
                mant *= matrix[i * (i + 3) / 2];
                while (Math.abs(mant) >= base) {
                    mant /= base;
                    exp += 1.0;
                }
                while (mant != 0.0 && Math.abs(mant) < 1.0) {
                    mant *= base;
                    exp -= 1.0;
                }
            }
            det[0] = mant;
            det[1] = exp;
        }
        invertLowerTriangle();
        return nZero;
    }

    /**
     * Replaces the Cholesky factor L held here by the (generalized) inverse of A = L * L', that is
     * L'^-1 * L^-1; rows and columns of redundant parameters are zero.
     *
     * @return the number of redundant columns
     */
    public int lTInverse() {
        int nZero = countZeroDiag();
        invertLowerTriangle();
        lTLTransL();
        return nZero;
    }

    /**
     * Replaces the lower triangular L held here by the symmetric product L * L'.
     */
    public void lTLLTrans() {
        double[] res = new double[matrix.length];
        for (int i = 0; i < nRows; i++) {
            int rowI = i * (i + 1) / 2;
            for (int j = 0; j <= i; j++) {
                int rowJ = j * (j + 1) / 2;
                double s = 0.0;
                for (int k = 0; k <= j; k++) {
                    s += matrix[rowI + k] * matrix[rowJ + k];
                }
                res[rowI + j] = s;
            }
        }
        matrix = res;
    }

    /**
     * Replaces the lower triangular L held here by the symmetric product L' * L.
     */
    public void lTLTransL() {
        double[] res = new double[matrix.length];
        for (int i = 0; i < nRows; i++) {
            int rowI = i * (i + 1) / 2;
            for (int j = 0; j <= i; j++) {
                double s = 0.0;
                for (int k = i; k < nRows; k++) {
                    int rowK = k * (k + 1) / 2;
                    s += matrix[rowK + i] * matrix[rowK + j];
                }
                res[rowI + j] = s;
            }
        }
        matrix = res;
    }

    /**
     * Computes the (generalized) inverse of this matrix into out by a Cholesky decomposition
     * against the reference diagonal diag (see {@link #lTChol(double[], double, CCBitSet, boolean)}).
     * This matrix is not changed.
     *
     * @return the number of redundant columns (whose rows and columns are zero in out), or -1 if
     *         the sizes do not fit or the matrix holds missing values
     */
    public int cholInverse(double[] diag, double tol, DenseSymMatrix out) {
        return cholInverse(diag, tol, out, null);
    }

    /**
     * Same as {@link #cholInverse(double[], double, DenseSymMatrix)}, also reporting the
     * non-redundant columns in nonRedund (resized to getNRows() if smaller).
     */
    public int cholInverse(double[] diag, double tol, DenseSymMatrix out, CCBitSet nonRedund) {
        if (out == null || diag == null || diag.length < nRows) {
            return -1;
        }
        copyTo(out);
        int nZero = out.lTChol(diag, tol, nonRedund, false);
        if (nZero < 0) {
            return -1;
        }
        out.lTInverse();
        return nZero;
    }

    /**
     * Extracts the Type I hypothesis of the parameters firstPar..lastPar after they were swept:
     * column c of out belongs to the c-th swept parameter j of that range and holds 1 at row j,
     * 0 at every swept row and, at each unswept row k, the swept element (j, k) (the coefficient of
     * parameter j in the regression of column k on the swept columns).
     *
     * @param firstPar first parameter of the range
     * @param lastPar last parameter of the range (inclusive)
     * @param sweptInfo the swept parameters
     * @param out receives the hypothesis, getNRows() rows by one column per swept parameter of the
     *            range
     * @param extractedCols receives in [0] the number of columns
     * @param hRowInfo receives the rows that are not all zero
     */
    public void extractH(int firstPar, int lastPar, CCBitSet sweptInfo, DenseRectMatrix out, int[] extractedCols,
            CCBitSet hRowInfo) {
        int nCols = 0;
        for (int j = firstPar; j <= lastPar; j++) {
            if (sweptInfo.isIn(j)) {
                nCols++;
            }
        }
        out.resize(nRows, nCols);
        int c = 0;
        for (int j = firstPar; j <= lastPar; j++) {
            if (!sweptInfo.isIn(j)) {
                continue;
            }
            for (int k = 0; k < nRows; k++) {
                double v = (k == j) ? 1.0 : (sweptInfo.isIn(k) ? 0.0 : getElem(j, k));
                out.setElem(k, c, v);
                if (v != 0.0 && hRowInfo != null) {
                    hRowInfo.set(k, true);
                }
            }
            c++;
        }
        if (extractedCols != null && extractedCols.length > 0) {
            extractedCols[0] = nCols;
        }
    }

    // ------------------------------------------------------------------ sweep operator

    /**
     * Sweeps (or, if already swept, reverse-sweeps) the matrix on pivot k. Sweeping on every
     * pivot of a positive definite A yields -A^-1; sweeping the X part of a cross-product matrix
     * of (X, y) yields the regression coefficients in the y column and the residual sum of
     * squares at the y diagonal.
     *
     * @param k the pivot
     * @param tol relative tolerance: with checkCond, a pivot not above tol * origDiag[k] is not
     *            swept
     * @param origDiag the diagonal before any sweep (null: the current diagonal)
     * @param sweptInfo the swept pivots; bit k decides between sweep and reverse sweep and is
     *            updated (may be null: always sweep)
     * @param checkCond whether to test the pivot against the tolerance
     * @return true if the pivot was swept or reverse-swept
     */
    public boolean sweep(int k, double tol, double[] origDiag, CCBitSet sweptInfo, boolean checkCond) {
        if (k < 0 || k >= nRows) {
            return false;
        }
        double pivot = matrix[k * (k + 3) / 2];
        boolean reverse = sweptInfo != null && sweptInfo.isIn(k);
        if (!reverse && checkCond) {
            double ref = origDiag != null && k < origDiag.length ? origDiag[k] : pivot;
            if (!(pivot > tol * Math.abs(ref)) || pivot == 0.0) {
                return false;
            }
        }
        if (pivot == 0.0 || MissingValue.isMissing(pivot)) {
            return false;
        }
        double[] col = new double[nRows];
        for (int i = 0; i < nRows; i++) {
            col[i] = matrix[idx(i, k)];
        }
        for (int i = 0; i < nRows; i++) {
            if (i == k) {
                continue;
            }
            int rowI = i * (i + 1) / 2;
            double f = col[i] / pivot;
            for (int j = 0; j <= i; j++) {
                if (j != k) {
                    matrix[rowI + j] -= f * col[j];
                }
            }
        }
        double sign = reverse ? -1.0 : 1.0;
        for (int i = 0; i < nRows; i++) {
            if (i != k) {
                matrix[idx(i, k)] = sign * col[i] / pivot;
            }
        }
        matrix[k * (k + 3) / 2] = -1.0 / pivot;
        if (sweptInfo != null) {
            if (sweptInfo.size() <= k) {
                sweptInfo.resize(nRows);
            }
            sweptInfo.set(k, !reverse);
        }
        return true;
    }

    /**
     * Sweeps the pivots 0 to nPivots - 1 in order (see {@link #sweep}); sweeping every pivot of a
     * positive definite matrix A leaves -A^-1.
     *
     * @param nPivots number of leading pivots to sweep
     * @param tol relative tolerance of the pivots (against origDiag)
     * @param resetLogs whether sumOfLogs[0] is set to 0 before the logs are added
     * @param swept receives the swept (non-redundant) pivots; resized to getNRows() if smaller
     * @param sumOfLogs receives in [0] the sum of the logarithms of the swept pivots (the log of
     *            the determinant of the swept block), may be null
     * @param checkCond whether pivots are tested against the tolerance
     * @param origDiag the reference diagonal (null: the diagonal before sweeping)
     * @return the number of pivots swept
     */
    public int sweepOnMany(int nPivots, double tol, boolean resetLogs, CCBitSet swept, double[] sumOfLogs,
            boolean checkCond, double[] origDiag) {
        double[] ref = origDiag != null ? origDiag : getDiagonal();
        CCBitSet info = swept != null ? swept : new CCBitSet(nRows);
        if (info.size() < nRows) {
            info.resize(nRows);
        }
        if (sumOfLogs != null && sumOfLogs.length > 0 && resetLogs) {
            sumOfLogs[0] = 0.0;
        }
        int n = Math.min(nPivots, nRows);
        int nSwept = 0;
        for (int k = 0; k < n; k++) {
            double pivot = matrix[k * (k + 3) / 2];
            info.set(k, false);
            if (sweep(k, tol, ref, info, checkCond)) {
                nSwept++;
                if (sumOfLogs != null && sumOfLogs.length > 0) {
                    sumOfLogs[0] += Math.log(Math.abs(pivot));
                }
            }
        }
        return nSwept;
    }

    // ------------------------------------------------------------------ serialization

    /**
     * Writes the order and the packed elements.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(nRows);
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
        int n = dataInput.readInt();
        if (n < 0) {
            throw new IOException("Invalid matrix size: " + n);
        }
        nRows = n;
        matrix = new double[packedSize(n)];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = dataInput.readDouble();
        }
        return this;
    }

    /**
     * @return an independent copy of this matrix
     */
    @Override
    public DenseSymMatrix clone() {
        return new DenseSymMatrix(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DenseSymMatrix)) {
            return false;
        }
        DenseSymMatrix o = (DenseSymMatrix) obj;
        return nRows == o.nRows && Arrays.equals(matrix, o.matrix);
    }

    @Override
    public int hashCode() {
        return 31 * nRows + Arrays.hashCode(matrix);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DenseSymMatrix ").append(nRows).append('x').append(nRows).append(" [");
        int k = 0;
        for (int i = 0; i < nRows; i++) {
            if (i > 0) {
                sb.append("; ");
            }
            for (int j = 0; j <= i; j++) {
                if (j > 0) {
                    sb.append(", ");
                }
                sb.append(matrix[k++]);
            }
        }
        return sb.append(']').toString();
    }
}
