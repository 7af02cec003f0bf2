package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.paramregresmodel.i18n.Messages;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.special.Gamma;

public class FuncCompUtil
{
    /*
     * compute log gamma of 1/theta and its derivatives
     */
    public static double[] computeTauFunc4ExpOmiga(double theta, int funcInd)
    {
        // Entries that are not requested stay NaN. funcInd 0 fills only [0], 1 fills [0..1], and 2
        // fills all three.
        double[] result = ArrayUtils.newArray(Double.NaN, 3);
        double logGamma = DistributionFunctions.spssdnlgam(1.0 / theta);
        double digamma = Gamma.digamma(1.0 / theta);
        double trigamma = Gamma.trigamma(1.0 / theta);
        result[0] = logGamma;

        if (funcInd == 1 || funcInd == 2)
        {
            // d lnGamma(1/theta) / d ln(theta) = digamma(1/theta) * (-1/theta).
            double deriv1st = digamma * (-1.0 / theta);
            result[1] = deriv1st;
            // Only NaN raises the exception; an infinite derivative is returned as is.
            if (Double.isNaN(deriv1st))
            {
                throw new ACException(Messages.GAMMA_FUNC_OUT_RANGE);
            }
        }
        if (funcInd == 2)
        {
            double deriv2nd = (trigamma + digamma * digamma) * (1.0 / theta) * (1.0 / theta) + digamma * (1.0 / theta);
            result[2] = deriv2nd;
            if (Double.isNaN(deriv2nd))
            {
                throw new ACException(Messages.GAMMA_FUNC_OUT_RANGE);
            }
        }
        return result;
    }

    /*
     * compute log gamma of 1/theta and its derivatives with respect to theta
     */
    public static double[] computeTauFunc4Theta(double theta, int funcInd)
    {
        double[] result = ArrayUtils.newArray(Double.NaN, 3);
        double logGamma = DistributionFunctions.spssdnlgam(1.0 / theta);
        double digamma = Gamma.digamma(1.0 / theta);
        double trigamma = Gamma.trigamma(1.0 / theta);
        double thetaSqr = theta * theta;
        double theta3Times = thetaSqr * theta;
        double theta4Times = thetaSqr * thetaSqr;
        result[0] = logGamma;
        if (funcInd == 1 || funcInd == 2) // theta's 1st derivative
        {
            // d lnGamma(1/theta) / d theta = -digamma(1/theta)/theta^2. For theta = 1, digamma(1)
            // is about -0.5772, so this gives about 0.5772.
            double deriv1st = digamma * (-1.0 / thetaSqr);
            result[1] = deriv1st;

            if (Double.isNaN(deriv1st))
            {
                throw new ACException(Messages.GAMMA_FUNC_OUT_RANGE);
            }
        }

        if (funcInd == 2)
        {
            double deriv2nd = (trigamma + digamma * digamma) * (1.0 / theta4Times) + digamma * (2 / theta3Times);
            result[2] = deriv2nd;
            if (Double.isNaN(deriv2nd))
            {
                throw new ACException(Messages.GAMMA_FUNC_OUT_RANGE);
            }
        }

        return result;
    }

    /*
     * compute log gamma of 1/theta + delta and its derivatives
     */
    public static double[] computeTauFunc4ExpOmigaAndDelta(double theta, double delta, int funcInd)
    {
        double[] result = ArrayUtils.newArray(Double.NaN, 3);
        // delta is a constant shift of the argument, so the theta factors in the derivatives match
        // computeTauFunc4ExpOmiga.
        double logGamma = DistributionFunctions.spssdnlgam(1.0 / theta + delta);
        double digamma = Gamma.digamma(1.0 / theta + delta);
        double trigamma = Gamma.trigamma(1.0 / theta + delta);
        result[0] = logGamma;
        if (funcInd == 1 || funcInd == 2)
        {
            double deriv1st = digamma * (-1.0 / theta);
            result[1] = deriv1st;
            if (Double.isNaN(deriv1st))
            {
                throw new ACException(Messages.GAMMA_FUNC_OUT_RANGE);
            }
        }
        if (funcInd == 2)
        {
            double deriv2nd = (trigamma + digamma * digamma) * (1.0 / theta) * (1.0 / theta) + digamma * (1.0 / theta);
            result[2] = deriv2nd;
            if (Double.isNaN(deriv2nd))
            {
                throw new ACException(Messages.GAMMA_FUNC_OUT_RANGE);
            }
        }
        return result;
    }

    /*
     * compute log gamma of 1/theta + delta and its derivatives with respect to theta
     */
    public static double[] computeTauFunc4ThetaAndDelta(double theta, double delta, int funcInd)
    {
        double[] result = ArrayUtils.newArray(Double.NaN, 3);
        // delta does not depend on theta, so the derivative factors match computeTauFunc4Theta;
        // only the argument of digamma and trigamma moves.
        double logGamma = DistributionFunctions.spssdnlgam(1.0 / theta + delta);
        double digamma = Gamma.digamma(1.0 / theta + delta);
        double trigamma = Gamma.trigamma(1.0 / theta + delta);
        double thetaSqr = theta * theta;
        double theta3Times = thetaSqr * theta;
        double theta4Times = thetaSqr * thetaSqr;
        result[0] = logGamma;
        if (funcInd == 1 || funcInd == 2) // theta's 1st derivative
        {
            double deriv1st = digamma * (-1.0 / thetaSqr);
            result[1] = deriv1st;

            if (Double.isNaN(deriv1st))
            {
                throw new ACException(Messages.GAMMA_FUNC_OUT_RANGE);
            }
        }

        if (funcInd == 2)
        {
            double deriv2nd = (trigamma + digamma * digamma) * (1.0 / theta4Times) + digamma * (2 / theta3Times);
            result[2] = deriv2nd;
            if (Double.isNaN(deriv2nd))
            {
                throw new ACException(Messages.GAMMA_FUNC_OUT_RANGE);
            }
        }
        return result;
    }

    /*
     * transfer time data from time column to t1 and t2
     */
    public static List<double[]> recTimeTransfer(DataVal record)
    {
        List<double[]> result = new ArrayList<double[]>();

        // record must be a ListVal of RealVal elements; any other type throws ClassCastException.
        ListVal timesVal = (ListVal) record;

        int timeSize = timesVal.size();
        double[] t1 = new double[timeSize];
        double[] t2 = new double[timeSize];

        // An empty list makes t1 length 0, so this assignment throws
        // ArrayIndexOutOfBoundsException.
        t1[0] = 0.0;
        for (int i = 0; i < timeSize; i++)
        {
            t2[i] = ((RealVal) timesVal.getElement(i)).getVal();
            if (i < timeSize - 1)
            {
                // Each interval starts where the previous one ended. For example, times [2, 5, 9]
                // give t1 = [0, 2, 5] and t2 = [2, 5, 9].
                t1[i + 1] = t2[i];
            }
        }

        // Callers read t1 at index 0 and t2 at index 1.
        result.add(t1);
        result.add(t2);

        return result;
    }

    /*
     * transfer status column to int
     */
    public static int[] recStatusTransfer(DataVal record)
    {
        ListVal statusValList = (ListVal) record;
        int[] status = ArrayUtils.newArray(0, statusValList.size());

        for (int i = 0; i < statusValList.size(); i++)
        {
            // The value is truncated before the comparison, so 2.7 matches ordinal 2. Every
            // non-failure code maps to 0.
            if ((int) ((RealVal) statusValList.getElement(i)).getVal() == (StatusType.Failure.ordinal()))
            {
                status[i] = 1;
            }
            else
            {
                status[i] = 0;
            }
        }

        return status;
    }

    /*
     * transfer interactive column to double
     */
    public static double recPredictorTransfer(DataVal pred)
    {
        double predRecord = ((RealVal) pred).getVal();
        return predRecord;
    }

    /**
     * S(t) = exp[-(t/alpha)^(1/sigma)]
     *
     * @param alpha
     * @param sigma
     * @param theta
     * @param t
     * @param gamma
     * @return
     */
    public static double weibullFunctionS(double alpha, double sigma, double theta, double t, double gamma)
    {
        double result = Double.NaN;
        double beta = 1.0 / sigma;
        result = Math.exp(-Math.pow(t / alpha, beta));
        // This branch runs only when the direct form is infinite. If alpha^beta is also infinite
        // and t < alpha, survival is taken as 1.
        if (Double.isInfinite(result))// fall back to a form computed from t and gamma
        {
            double base = Math.pow(alpha, beta);
            if (Double.isInfinite(base) && t < alpha)
            {
                return 1.0;
            }
            return Math.exp(Math.pow(Math.pow(t, sigma) / Math.exp(gamma), beta * beta));
        }
        return result;
    }

    /**
     * Hazard function of Weibull model
     *
     * @param alpha
     * @param sigma
     * @param theta
     * @param t
     * @param gamma
     * @return
     */
    public static double weibullFuntionH(double alpha, double sigma, double theta, double t, double gamma)
    {
        double result = Double.NaN;
        // With sigma > 0 and t = 0, this becomes 0/0 and yields NaN.
        result = (1.0 / sigma) / alpha * Math.pow(t, 1 / sigma) / Math.exp(gamma * Math.pow((1.0 / sigma), 2))
                / (t / alpha);
        return result;
    }

    /**
     * Hazard function's natural log value of Weibull model
     *
     * @param alpha
     * @param sigma
     * @param theta
     * @param t
     * @param gamma
     * @return
     */
    public static double weibullLogFunctionH(double alpha, double sigma, double theta, double t, double gamma)
    {
        double result = Double.NaN;
        double beta = 1.0 / sigma;
        // log h(t) = log(beta) + (beta-1)log(t) - beta*log(alpha). For example, beta = 1 reduces
        // it to -log(alpha), the exponential case.
        result = Math.log(beta) + (beta - 1.0) * Math.log(t) - beta * Math.log(alpha);
        return result;
    }

    /**
     * if x is infinite like Infinty, -Inifinty... replace x with particular number
     *
     * @param x
     * @return
     */
    public static double replaceInfinite(double x)
    {
        // check infinite
        if (Double.isInfinite(x))
        {
            // NaN is not infinite and is returned unchanged.
            if (x > 0)
            {
                x = Double.MAX_VALUE;
            }
            else
            {
                x = -Double.MAX_VALUE;
            }
        }
        return x;
    }

    /**
     * Resolve a * b = 0 * INF problem
     *
     * @param a
     * @param b
     * @return
     */
    public static double mulZeroInf(double a, double b)
    {
        double res = 0.0;
        // IEEE arithmetic gives 0 * Infinity = NaN; this returns 0 instead. A NaN operand still
        // yields NaN through a * b.
        if (a == 0 && Double.isInfinite(b))
        {
            res = 0;
        }
        else if (Double.isInfinite(a) && b == 0)
        {
            res = 0;
        }
        else
        {
            res = a * b;
        }
        return res;
    }

    /**
     * Hazard function of Exponential model: h(t)=exp(-gamma)
     *
     * @param gamma
     * @return
     */
    public static double exponentialFunctionH(double gamma)
    {
        return Math.exp(-gamma);
    }

    /**
     * Hazard function's log of Exponential model: log(h(t))=-gamma
     *
     * @param gamma
     * @return
     */
    public static double exponentialLogFunctionH(double gamma)
    {
        return -gamma;
    }

    /**
     * Survival function of Exponential model: S(t)=exp(-h(t)*t)
     *
     * @param hValue
     * @param t
     * @return
     */
    public static double exponentialFunctionS(double hValue, double t)
    {
        // With hValue from exponentialFunctionH(gamma), this is exp(-exp(-gamma)*t).
        return Math.exp(-hValue * t);
    }

    /**
     * Survival function of LogNormal model
     *
     * @param t
     * @param gamma
     * @param sigma
     * @return
     */
    public static double logNormalFunctionS(double t, double gamma, double sigma)
    {
        // log(0) would be -Infinity, so t = 0 is moved to the smallest positive double, whose log
        // is finite.
        t = (t == 0) ? Double.MIN_VALUE : t;

        // The floor keeps 1/S in logNormalFunctionH and log(S) in logNormalLogFunctionH finite.
        double result = 1d - PRMUtility.FuncFai((Math.log(t) - gamma) / sigma) / Math.sqrt(2 * Math.PI);
        // a zero survival value is replaced by a small positive constant
        return result == 0 ? 1.0e-12 : result;
    }

    /**
     * Hazard function of LogNormal model: h(t) = f(t)/S(t)
     *
     * @param t
     * @param gamma
     * @param sigma
     * @return
     */
    public static double logNormalFunctionH(double t, double gamma, double sigma)
    {
        double result = (1.0 / (t * sigma * Math.sqrt(Math.PI * 2))) * Math.exp(-0.5 * Math.pow((Math.log(t) - gamma) / sigma, 2))
                / logNormalFunctionS(t, gamma, sigma);

        return result;
    }

    /**
     * Hazard function's natural log value of LogNormal model: log(h(t))
     *
     * @param t
     * @param gamma
     * @param sigma
     * @return
     */
    public static double logNormalLogFunctionH(double t, double gamma, double sigma)
    {
        double result = Double.NaN;

        result = Math.log(1.0 / (t * sigma * Math.sqrt(Math.PI * 2))) - 0.5 * Math.pow((Math.log(t) - gamma) / sigma, 2)
                - Math.log(logNormalFunctionS(t, gamma, sigma));

        return result;
    }

    /**
     * Gamma Loglogistic model's survival function
     *
     * @param alpha
     * @param sigma
     * @param t
     * @param gamma
     * @return
     */
    public static double gammaLogLogisticFunctionS(double alpha, double sigma, double t, double gamma)
    {
        double result = Double.NaN;
        double beta = 1.0 / sigma;
        double tDivAlpha = Math.pow(t / alpha, beta);

        if (Double.isInfinite(tDivAlpha))// fall back to a form computed from t and gamma
        {
            double base = Math.pow(alpha, beta);
            if (Double.isInfinite(base) && t < alpha)
            {
                tDivAlpha = 0.0;
            }
            else
            {
                tDivAlpha = Math.pow(Math.pow(t, sigma) / Math.exp(gamma), beta * beta);
            }
        }
        // S = 1/(1 + (t/alpha)^beta). For example, t = alpha gives S = 0.5.
        result = 1.0 / (1.0 + tDivAlpha);
        return result;
    }

    /**
     * Gamma Loglogistic model's hazard function
     *
     * @param alpha
     * @param sigma
     * @param t
     * @return
     */
    public static double gmmaLogLogsiticFunctionH(double alpha, double sigma, double t)
    {
        double beta = 1.0 / sigma;
        double tDivAlpha = t / alpha;
        // h = (beta/alpha)(t/alpha)^(beta-1) / (1 + (t/alpha)^beta). For example, t = alpha gives
        // beta/(2*alpha).
        return (beta / alpha) * Math.pow(tDivAlpha, beta - 1) / (1 + Math.pow(tDivAlpha, beta));
    }

    /**
     * Gamma Loglogistic model's hazard function's natural log value
     *
     * @param alpha
     * @param sigma
     * @param t
     * @param gamma
     * @return
     */
    public static double gammaLogLogLogisticFunctionH(double alpha, double sigma, double t, double gamma)
    {
        double beta = 1.0 / sigma;
        double tDivAlpha = t / alpha;
        double result = Double.NaN;
        // -log(1/S) equals log(S), and h = (beta/alpha)(t/alpha)^(beta-1) * S, so the sum is log
        // h. S comes from gammaLogLogisticFunctionS, including its fallback path.
        result = Math.log(beta / alpha) + (beta - 1) * Math.log(tDivAlpha)
                - Math.log(1.0 / gammaLogLogisticFunctionS(alpha, sigma, t, gamma));
        return result;
    }

}
