package com.qualara.ac.paramregresmodel.base;

import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

/**
 * Adds one record's weighted terms to the gradient and to the packed lower triangle of the
 * Hessian of the accelerated failure-time models. The parameters are laid out as the intercepts
 * of the strata (slot strataIndex), then the covariate parameters (design column k >= 1 at slot
 * k + strataOffset - 1), then the scale parameters tau of the strata (slot
 * n - strataOffset + strataIndex of n parameters). Entry 0 of index and values is the intercept
 * column and is skipped by the covariate updates; a covariate slot is updated only when
 * PRMUtility.isIn accepts it against redun.
 */
public final class FuncUpdateGradientAndHessian {

    private FuncUpdateGradientAndHessian() {
    }

    private static int packed(int i, int j) {
        return i >= j ? i * (i + 1) / 2 + j : j * (j + 1) / 2 + i;
    }

    private static int tauSlot(int n, int strataOffset, int strataIndex) {
        return n - strataOffset + strataIndex;
    }

    // ------------------------------------------------------------------ gradient

    public static void update1stDerivForIntercept(double[] gradient, double weight, int strataIndex) {
        gradient[strataIndex] += weight;
    }

    public static void update1stDeriveForAlpha(CCBitSet redun, int[] index, double[] values, double[] gradient,
            double weight, int strataOffset) {
        for (int i = 1; i < index.length; i++) {
            int slot = index[i] + strataOffset - 1;
            if (PRMUtility.isIn(redun, slot)) {
                gradient[slot] += values[i] * weight;
            }
        }
    }

    public static void update1stDeriveForTau(double[] gradient, double weight, int strataOffset, int strataIndex) {
        gradient[tauSlot(gradient.length, strataOffset, strataIndex)] += weight;
    }

    // ------------------------------------------------------------------ Hessian

    public static void updateForIntercept(DenseSymMatrix hessian, double weight, int strataIndex) {
        hessian.setElem(strataIndex, strataIndex, hessian.getElem(strataIndex, strataIndex) + weight);
    }

    /**
     * Covariate by covariate block: values[i] * values[j] * weight for every pair i >= j >= 1.
     */
    public static void updateForAlpha(double[] hessian, int[] index, CCBitSet redun, double[] values, double weight,
            int strataOffset) {
        for (int i = 1; i < index.length; i++) {
            int si = index[i] + strataOffset - 1;
            if (!PRMUtility.isIn(redun, si)) {
                continue;
            }
            for (int j = 1; j <= i; j++) {
                int sj = index[j] + strataOffset - 1;
                if (PRMUtility.isIn(redun, sj)) {
                    hessian[packed(si, sj)] += values[i] * values[j] * weight;
                }
            }
        }
    }

    /**
     * Intercept by covariate block: values[i] * weight.
     */
    public static void updateInterceptAndAlpha(double[] hessian, int[] index, CCBitSet redun, double[] values,
            double weight, int strataOffset, int strataIndex) {
        for (int i = 1; i < index.length; i++) {
            int si = index[i] + strataOffset - 1;
            if (PRMUtility.isIn(redun, si)) {
                hessian[packed(si, strataIndex)] += values[i] * weight;
            }
        }
    }

    public static void updateForInterceptAndTau(DenseSymMatrix hessian, double weight, int strataOffset,
            int strataIndex) {
        int t = tauSlot(hessian.getNRows(), strataOffset, strataIndex);
        hessian.setElem(t, strataIndex, hessian.getElem(t, strataIndex) + weight);
    }

    public static void updateForAlphaAndTau(DenseSymMatrix hessian, CCBitSet redun, int[] index, double[] values,
            double weight, int strataOffset, int strataIndex) {
        int t = tauSlot(hessian.getNRows(), strataOffset, strataIndex);
        for (int i = 1; i < index.length; i++) {
            int si = index[i] + strataOffset - 1;
            if (PRMUtility.isIn(redun, si)) {
                hessian.setElem(t, si, hessian.getElem(t, si) + values[i] * weight);
            }
        }
    }

    public static void updateForTau(DenseSymMatrix hessian, double weight, int strataOffset, int strataIndex) {
        int t = tauSlot(hessian.getNRows(), strataOffset, strataIndex);
        hessian.setElem(t, t, hessian.getElem(t, t) + weight);
    }
}
