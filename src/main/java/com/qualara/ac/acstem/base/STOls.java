package com.qualara.ac.acstem.base;

import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

/**
 * Ordinary least squares from the provisional means and cross products of the design columns
 * followed by the target (the last variable). The sums of squares and cross products are swept on
 * the design columns; a column whose remaining sum of squares falls below the tolerance, relative
 * to its own, is redundant and gets the coefficient 0.
 */
public class STOls {

    /** relative tolerance of the sweep */
    private static final double TOL = 1e-10;

    private ProvMeans provMeans;

    /** whether the design holds an intercept column, so that sums of squares are centered */
    private boolean intercept;

    private double[] beta;
    private CCBitSet redun;
    private DenseSymMatrix sweptMat;
    private double[] variances;

    public STOls() {
    }

    /**
     * Set up for a design without intercept: the cross products are raw.
     */
    public STOls(ProvMeans provMeans) {
        this.provMeans = provMeans;
        this.intercept = false;
    }

    /**
     * Set up for a design whose columns include the intercept: the sums of squares of the target
     * are taken around its mean.
     */
    public void setupForInterceptRow(ProvMeans provMeans) {
        this.provMeans = provMeans;
        this.intercept = true;
    }

    /**
     * Fits the target on the design columns.
     */
    public void fit() {
        int n = provMeans.getNVars();
        int p = n - 1;
        DenseSymMatrix raw = new DenseSymMatrix();
        if (!xProdsToXX(provMeans, raw)) {
            raw = new DenseSymMatrix(n);
        }
        double[][] a = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                a[i][j] = raw.getElem(i, j);
            }
        }
        redun = new CCBitSet(p);
        for (int k = 0; k < p; k++) {
            double d = a[k][k];
            if (raw.getElem(k, k) <= 0 || d <= TOL * raw.getElem(k, k)) {
                continue;
            }
            redun.set(k);
            sweep(a, k);
        }
        beta = new double[p];
        for (int k = 0; k < p; k++) {
            beta[k] = redun.get(k) ? a[k][p] : 0.0;
        }

        // sums of squares around the means with an intercept, raw without one
        DenseSymMatrix ss = provMeans.getXProds();
        double w = provMeans.getSumOfWeights();
        variances = new double[n];
        double[] scale = new double[n];
        for (int i = 0; i < n; i++) {
            double sii = ss == null ? 0 : ss.getElem(i, i);
            variances[i] = sii / Math.max(w - 1, 1);
            scale[i] = sii > 0 ? Math.sqrt(sii) : 1;
        }
        sweptMat = new DenseSymMatrix(n);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                sweptMat.setElem(i, j, a[i][j] / (scale[i] * scale[j]));
            }
        }
    }

    /**
     * Sweeps the full symmetric matrix on pivot k; the pivot row and column keep the coefficients.
     */
    private static void sweep(double[][] a, int k) {
        int n = a.length;
        double d = a[k][k];
        for (int i = 0; i < n; i++) {
            if (i == k) {
                continue;
            }
            double f = a[i][k] / d;
            for (int j = 0; j < n; j++) {
                if (j != k) {
                    a[i][j] -= f * a[k][j];
                }
            }
        }
        for (int j = 0; j < n; j++) {
            if (j != k) {
                a[k][j] /= d;
                a[j][k] = a[k][j];
            }
        }
        a[k][k] = -1.0 / d;
    }

    /**
     * Raw sums of squares and cross products of all variables.
     * 
     * @param provMeans the provisional means and cross products, centered when they hold an
     *            intercept
     * @param xx receives the raw sums, resized to the number of variables
     * @return false when there is nothing to form them from
     */
    public static boolean xProdsToXX(ProvMeans provMeans, DenseSymMatrix xx) {
        double[] means = provMeans.getMeans();
        DenseSymMatrix xProds = provMeans.getXProds();
        if (means == null || xProds == null) {
            return false;
        }
        int n = provMeans.getNVars();
        double w = provMeans.getSumOfWeights();
        xx.setNRows(n);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double v = xProds.getElem(i, j);
                if (provMeans.getHasIntercept()) {
                    v += w * means[i] * means[j];
                }
                xx.setElem(i, j, v);
            }
        }
        return true;
    }

    /** @return the coefficients of the design columns, 0 for redundant ones */
    public double[] getBeta() {
        return beta;
    }

    /** @return the design columns that are not redundant */
    public CCBitSet getRedun() {
        return redun;
    }

    /**
     * @return the swept matrix, scaled by the sums of squares of the variables: its last element
     *         is the residual sum of squares of the target over its sum of squares
     */
    public DenseSymMatrix getSweptMat() {
        return sweptMat;
    }

    /** @return the variances of all variables, the target last */
    public double[] getVariances() {
        return variances;
    }
}
