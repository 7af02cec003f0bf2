/*
 * Static helpers for the regression models, in three groups. The computeTauFunc* methods take log
 * Γ of a transformed theta and give the first and second derivatives of Γ through that transform.
 * The rec*Transfer methods turn DataVal record lists into interval bounds, 0/1 failure flags or a
 * plain double. The remaining methods compute survival and hazard values for the Weibull,
 * exponential, lognormal and log-logistic forms, plus helpers that clamp infinities or fix 0 *
 * Infinity.
 */
package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.MathFun;

import java.util.ArrayList;
import java.util.List;

public class FuncCompUtil {
    /**
     * result[0] is log Γ(1/θ); result[1] and result[2] are Γ's first and second derivatives in ω
     * where θ = e^ω. funcInd decides how many slots are filled; any other funcInd leaves them NaN.
     */
    public static double[] computeTauFunc4ExpOmiga(double theta, int funcInd) {
        double[] result = ArrayUtils.newArray(Double.NaN, 3);
        double logGamma = DistributionFunctions.spssdnlgam((1 / theta));
        result[0] = logGamma;
        if (funcInd == 1 || funcInd == 2) {
            // Γ'(x) = ψ(x)Γ(x), times dx/dω = -x for x = 1/θ.
            double deriv1st = MathFun.digamma(1 / theta) * Math.exp(logGamma) * (-(1 / theta));
            result[1] = deriv1st;
        }
        if (funcInd == 2) {
            double derive1st4Theta = MathFun.digamma(1 / theta) * Math.exp(logGamma);
            // Γ''(x) = Γ(x)(ψ'(x) + ψ(x)^2), written here as (trigamma*Γ^2 + (ψΓ)^2)/Γ.
            double deriv2nd4Theta = (MathFun.trigamma(1 / theta) * Math.pow(Math.exp(logGamma), 2) + Math.pow(derive1st4Theta, 2)) / Math.exp(logGamma);
            // Second chain-rule step: Γ''(x)·x^2 + Γ'(x)·x, because d²x/dω² = x.
            double deriv2nd = deriv2nd4Theta * Math.pow((1 / theta), 2) + derive1st4Theta * (1 / theta);
            result[2] = deriv2nd;
        }
        return result;
    }

    /**
     * Same as computeTauFunc4ExpOmiga but with argument 1/θ + delta; delta does not depend on ω,
     * so dx/dω is still -1/θ.
     */
    public static double[] computeTauFunc4ExpOmigaAndDelta(double theta, double delta, int funcInd) {
        double[] result = ArrayUtils.newArray(Double.NaN, 3);
        double logGamma = DistributionFunctions.spssdnlgam((1 / theta + delta));
        result[0] = logGamma;
        if (funcInd == 1 || funcInd == 2) {
            double deriv1st = MathFun.digamma(1 / theta + delta) * Math.exp(logGamma) * (-(1 / theta));
            result[1] = deriv1st;
        }
        if (funcInd == 2) {
            double derive1st4Theta = MathFun.digamma(1 / theta + delta) * Math.exp(logGamma);
            double deriv2nd4Theta = (MathFun.trigamma(1 / theta + delta) * Math.pow(Math.exp(logGamma), 2) + Math.pow(derive1st4Theta, 2)) / Math.exp(logGamma);
            double deriv2nd = deriv2nd4Theta * Math.pow((1 / theta), 2) + derive1st4Theta * (1 / theta);
            result[2] = deriv2nd;
        }
        return result;
    }

    /**
     * Argument x = 1/(ln θ)^2, differentiated in ln θ: dx = -2(ln θ)^-3 and d²x = 6(ln θ)^-4. For
     * θ = e that gives x = 1, dx = -2 and d²x = 6.
     */
    public static double[] computeTauFunc4OmigaSquare(double theta, int funcInd) {
        double[] result = ArrayUtils.newArray(Double.NaN, 3);
        double logGamma = DistributionFunctions.spssdnlgam((1 / Math.pow(Math.log(theta), 2)));
        result[0] = logGamma;
        if (funcInd == 1 || funcInd == 2) {
            double deriv1st = MathFun.digamma(1 / Math.pow(Math.log(theta), 2)) * Math.exp(logGamma) * (-2 * Math.pow(Math.log(theta), -3));
            result[1] = deriv1st;
        }
        if (funcInd == 2) {
            double derive1st4Theta = MathFun.digamma(1 / Math.pow(Math.log(theta), 2)) * Math.exp(logGamma);
            double deriv2nd4Theta = (MathFun.trigamma(1 / Math.pow(Math.log(theta), 2)) * Math.pow(Math.exp(logGamma), 2) + Math.pow(derive1st4Theta, 2)) / Math.exp(logGamma);
            double deriv2nd = deriv2nd4Theta * Math.pow((-2 * Math.pow(Math.log(theta), -3)), 2) + derive1st4Theta * (6 * Math.pow(Math.log(theta), -4));
            result[2] = deriv2nd;
        }
        return result;
    }

    /**
     * Builds interval bounds from cumulative times. For example [2, 5, 9] gives t1 = [0, 2, 5] and
     * t2 = [2, 5, 9]. The list must be non-empty, since t1[0] is written unconditionally.
     */
    public static List<double[]> recTimeTransfer(DataVal record) {
        /*
         * extract timeValue list and calculate two dimension arrary.
         */
        List<double[]> result = new ArrayList<>();
        ListVal timesVal = (ListVal) record;
        int timeSize = timesVal.size();

        double[] t1 = new double[timeSize];
        double t2[] = new double[timeSize];
        t1[0] = 0;
        for (int i = 0; i < timeSize; i++) {
            t2[i] = ((RealVal) timesVal.getElement(i)).getVal();
            if (i < timeSize - 1) {
                t1[i + 1] = t2[i];
            }
        }
        result.add(t1);
        result.add(t2);
        return result;
    }

    public static int[] recStatusTransfer(DataVal record) {
        ListVal statusValList = (ListVal) record;
        int[] status = ArrayUtils.newArray(0, statusValList.size());
        for (int i = 0; i < statusValList.size(); i++) {
            // The cast truncates the value, so 1.7 compares as 1; only codes equal to Failure's
            // ordinal become 1.
            if ((int) ((RealVal) statusValList.getElement(i)).getVal() == StatusType.Failure.ordinal()) {
                status[i] = 1;
            } else {
                status[i] = 0;
            }
        }
        return status;
    }

    public static double recPredictorTransfer(DataVal pred) {
        double predRecord = ((RealVal) pred).getVal();
        return predRecord;
    }

    /**
     * @param sigma
     * @param gamma
     * @param t
     * @return 加速失效模型的survival function S(t)
     */
    public static double weibullFunctionS(double alpha, double sigma, double theta, double t, double gamma) {
        double result = Double.NaN;
        // S(t) = exp(-t^(1/σ) / exp(γ/σ^2)).
        result = Math.exp(-Math.pow(t, 1 / sigma) / Math.exp(gamma * Math.pow((1 / sigma), 2)));
        return result;
    }

    /**
     * @param sigma
     * @param gamma
     * @param t
     * @return 加速失效模型的hazard function h(t)
     */
    public static double weibullFuntionH(double alpha, double sigma, double theta, double t, double gamma) {
        double result = Double.NaN;
        result = (1 / sigma) / alpha * Math.pow(t, (1 / sigma)) / Math.exp(gamma * Math.pow((1 / sigma), 2)) / (t / alpha);
        return result;
    }

    /**
     * @param x
     * @return 返回 x，如果x<0 return -Double.MAX_VALUE，如果x>0
     * return Double.MAX_VALUE
     */
    public static double replaceInfinite(double x) {
        // Clamps ±Infinity to ±Double.MAX_VALUE; NaN and finite values pass through unchanged.
        if (Double.isInfinite(x)) {
            if (x > 0) {
                x = Double.MAX_VALUE;
            } else {
                x = -Double.MAX_VALUE;
            }
        }
        return x;
    }

    /**
     * @param a
     * @param b
     * @return zero and infinites multiply return 0, otherwise return a*b
     */
    public static double mulZeroInf(double a, double b) {
        double res = 0.0;
        // 0 * Infinity would be NaN in Java, so either order gives 0; NaN inputs still reach a*b.
        if (a == 0 && Double.isInfinite(b)) {
            res = 0.0;
        } else if (Double.isInfinite(a) && b == 0) {
            res = 0.0;
        } else {
            res = a * b;
        }
        return res;
    }

    /**
     * 指数模型的h(t)
     *
     * @param gamma
     * @return
     */
    public static double exponentialFunctionH(double gamma) {
        return Math.exp(-gamma);
    }

    /**
     * 指数模型的S(t)
     *
     * @param hValue
     * @param t
     * @return
     */
    public static double exponentialFunctionS(double hValue, double t) {
        return Math.exp(-hValue * t);
    }

    /**
     * 对数正态模型的S(t)
     *
     * @param t
     * @param gamma
     * @param sigma
     * @return
     */
    public static double logNormalFunctionS(double t, double gamma, double sigma) {
        // A zero time is moved to the smallest positive double so that log(t) stays finite.
        t = (t == 0) ? Double.MIN_VALUE : t;
        double result = 1 - PRMUtility.FuncFai((Math.log(t) - gamma) / sigma) / Math.sqrt(2 * Math.PI);
        // An exact 0 survival is floored at 1e-12, so logNormalFunctionH never divides by zero.
        return (result == 0) ? 1e-12 : result;
    }

    /**
     * 对数正态模型的h(t)
     *
     * @param t
     * @param gamma
     * @param sigma
     * @return
     */
    public static double logNormalFunctionH(double t, double gamma, double sigma) {
        // Density divided by the floored survival from logNormalFunctionS.
        double result = 1 / (t * sigma * Math.sqrt(2 * Math.PI)) * Math.exp(-0.5 * Math.pow((Math.log(t) - gamma) / sigma, 2)) / logNormalFunctionS(t, gamma, sigma);
        return result;
    }

    /**
     * 对数logistic模型的S(t)
     *
     * @param alpha
     * @param sigma
     * @param t
     * @return
     */
    public static double gammaLogLogisticFunctionS(double alpha, double sigma, double t) {
        return 1 / (1 + Math.pow((t / alpha), (1 / sigma)));
    }

    /**
     * 对数logistic模型的h(t)
     *
     * @param alpha
     * @param sigma
     * @param t
     * @return
     */
    public static double gmmaLogLogsiticFunctionH(double alpha, double sigma, double t) {
        double beta = 1 / sigma;
        double tDivAlpha = t / alpha;
        // With beta = 1/σ: for t = alpha and σ = 1 this gives 1/alpha * 1 / 2 = 1/(2·alpha).
        return beta / alpha * Math.pow(tDivAlpha, beta - 1) / (1 + Math.pow(tDivAlpha, beta));
    }
}
