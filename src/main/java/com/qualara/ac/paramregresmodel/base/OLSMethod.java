package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

/**
 * Least squares fit with intercept from provisional means: the variables of the ProvMeans are the
 * predictor columns of the design (all but its intercept) followed by the response, and the
 * cross-products are centered. The predictors are swept in turn; one whose remaining diagonal
 * falls below a relative tolerance is redundant (a linear combination of the earlier ones) and
 * gets coefficient 0.
 */
public class OLSMethod {

    private static final double TOLERANCE = 1e-10;

    private final ProvMeans provMeans;
    private double[] beta = null;
    private CCBitSet redun = null;
    private double[] variances = null;

    public OLSMethod(ProvMeans provMeans) {
        this.provMeans = provMeans;
    }

    /**
     * Fits the model; afterwards getBeta, getRedun and getVariances hold the results.
     */
    public void fit() {
        int n = provMeans.getNVars();
        int k = n - 1;
        double[] means = provMeans.getMeans();
        DenseSymMatrix xProds = provMeans.getXProds();
        double[][] a = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                a[i][j] = xProds.getElem(i, j);
            }
        }
        double[] origDiag = new double[n];
        for (int i = 0; i < n; i++) {
            origDiag[i] = a[i][i];
        }
        boolean[] swept = new boolean[k];
        int rank = 0;
        for (int p = 0; p < k; p++) {
            if (origDiag[p] <= 0 || a[p][p] <= TOLERANCE * origDiag[p]) {
                continue;
            }
            sweep(a, p);
            swept[p] = true;
            rank++;
        }
        double rss = Math.max(a[k][k], 0.0);
        double df = provMeans.getSumOfWeights() - rank - 1;
        double residualVariance = df > 0 ? rss / df : 0.0;

        beta = new double[k + 1];
        redun = new CCBitSet(k + 1);
        redun.set(0);
        variances = new double[k + 2];
        double intercept = means[k];
        for (int p = 0; p < k; p++) {
            if (swept[p]) {
                beta[p + 1] = a[p][k];
                redun.set(p + 1);
                variances[p + 1] = -a[p][p] * residualVariance;
                intercept -= beta[p + 1] * means[p];
            }
        }
        beta[0] = intercept;
        double sumOfWeights = provMeans.getSumOfWeights();
        variances[0] = sumOfWeights > 0 ? residualVariance / sumOfWeights : 0.0;
        variances[k + 1] = residualVariance;
    }

    /** Sweeps the full symmetric matrix a on pivot p. */
    private static void sweep(double[][] a, int p) {
        int n = a.length;
        double d = a[p][p];
        for (int i = 0; i < n; i++) {
            if (i == p) {
                continue;
            }
            for (int j = 0; j < n; j++) {
                if (j != p) {
                    a[i][j] -= a[i][p] * a[p][j] / d;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (i != p) {
                a[i][p] /= d;
                a[p][i] /= d;
            }
        }
        a[p][p] = -1 / d;
    }

    /** The intercept followed by the coefficients of the predictor columns (0 when redundant). */
    public double[] getBeta() {
        return beta;
    }

    /** The non-redundant coefficients, intercept (position 0) included. */
    public CCBitSet getRedun() {
        return redun;
    }

    /**
     * The estimated variances of the intercept's mean part and of the coefficients, then, last,
     * the residual variance.
     */
    public double[] getVariances() {
        return variances;
    }
}
