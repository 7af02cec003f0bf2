package com.qualara.ac.acmath.util;

import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;

/**
 * Eigen decomposition A = V * diag(lambda) * V' of a symmetric matrix by the cyclic Jacobi
 * method, and the positive definite matrix nearest to it in the eigenvalues
 * ({@link #getPDHMatrix}).
 */
public class EigenValues {

    /** order of the matrix */
    private final int n;
    /** eigenvalues */
    private final double[] eigenValues;
    /** eigenvectors by column: v[i][k] is element i of eigenvector k */
    private final double[][] v;
    /** whether the off-diagonal part went below the tolerance within the sweeps allowed */
    private boolean converged = false;

    /**
     * Decomposes the symmetric matrix (which is not changed).
     *
     * @param matrix the symmetric matrix
     * @param tol the rotations stop when the off-diagonal sum of squares is not above tol times
     *            the total sum of squares
     * @param maxIter the maximum number of sweeps (each sweep rotates every off-diagonal pair)
     */
    public EigenValues(DenseSymMatrix matrix, double tol, int maxIter) {
        n = matrix.getNRows();
        double[][] a = new double[n][n];
        boolean valid = true;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double x = matrix.getElem(i, j);
                if (MissingValue.isMissing(x) || Double.isInfinite(x)) {
                    valid = false;
                }
                a[i][j] = x;
                a[j][i] = x;
            }
        }
        v = new double[n][n];
        for (int i = 0; i < n; i++) {
            v[i][i] = 1.0;
        }
        eigenValues = new double[n];
        if (valid) {
            converged = jacobi(a, Math.max(tol, 0.0), maxIter);
        }
        for (int i = 0; i < n; i++) {
            eigenValues[i] = valid ? a[i][i] : MissingValue.getMissing();
        }
    }

    private boolean jacobi(double[][] a, double tol, int maxIter) {
        double total = 0.0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                total += a[i][j] * a[i][j];
            }
        }
        for (int sweep = 0; sweep <= maxIter; sweep++) {
            double off = 0.0;
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    off += 2.0 * a[i][j] * a[i][j];
                }
            }
            if (off <= tol * total || off == 0.0) {
                return true;
            }
            if (sweep == maxIter) {
                break;
            }
            for (int p = 0; p < n - 1; p++) {
                for (int q = p + 1; q < n; q++) {
                    double apq = a[p][q];
                    if (apq == 0.0) {
                        continue;
                    }
                    double theta = (a[q][q] - a[p][p]) / (2.0 * apq);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
                    if (theta == 0.0) {
                        t = 1.0;
                    }
                    double c = 1.0 / Math.sqrt(t * t + 1.0);
                    double s = t * c;
                    for (int k = 0; k < n; k++) {
                        double akp = a[k][p];
                        double akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < n; k++) {
                        double apk = a[p][k];
                        double aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                    for (int k = 0; k < n; k++) {
                        double vkp = v[k][p];
                        double vkq = v[k][q];
                        v[k][p] = c * vkp - s * vkq;
                        v[k][q] = s * vkp + c * vkq;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a positive definite matrix from the decomposition: every eigenvalue below the
     * threshold is raised to it, and V * diag(lambda') * V' is written into out (resized if
     * needed).
     *
     * @param pdTol the threshold, relative to the largest eigenvalue when relative is true,
     *            absolute otherwise (with a non-positive largest eigenvalue it is taken absolute)
     * @param out receives the positive definite matrix
     * @param changed receives in [0] whether an eigenvalue was raised
     * @param relative see pdTol
     * @return false if the decomposition did not converge, the matrix held missing values, or
     *         pdTol is not positive
     */
    public boolean getPDHMatrix(double pdTol, DenseSymMatrix out, boolean[] changed, boolean relative) {
        if (!converged || !(pdTol > 0.0) || out == null) {
            return false;
        }
        double maxEig = 0.0;
        for (double e : eigenValues) {
            maxEig = Math.max(maxEig, e);
        }
        double threshold = relative && maxEig > 0.0 ? pdTol * maxEig : pdTol;
        double[] lambda = eigenValues.clone();
        boolean anyChanged = false;
        for (int k = 0; k < n; k++) {
            if (lambda[k] < threshold) {
                lambda[k] = threshold;
                anyChanged = true;
            }
        }
        if (changed != null && changed.length > 0) {
            changed[0] = anyChanged;
        }
        out.setNRows(n);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double s = 0.0;
                for (int k = 0; k < n; k++) {
                    s += v[i][k] * lambda[k] * v[j][k];
                }
                out.setElem(i, j, s);
            }
        }
        return true;
    }
}
