/*
 * Static helpers for fitting generalized linear models. One applies a step that adds alpha times a
 * direction to a coefficient vector and can clamp negative entries to zero. The rest are
 * per-observation gradient and Hessian terms for distributions such as normal, gamma, Tweedie and
 * negative binomial, and for ordinal and nominal responses. The term functions share one scale,
 * the observation's weight times omega divided by the dispersion phi, and keep no state between
 * calls. Where accumStatsIndicator appears, 1 selects the expected part and 2 the full Newton part
 * with second-derivative terms.
 */
package com.qualara.ac.generalizedlinear.optimizer;

import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;

public class OptimizerUtils
{
    /**
     * Updates the first n entries of y in place to y + alpha*x, using plain addition or
     * subtraction when alpha is exactly 1 or -1. Example with isNonNeg and no intercept: y={-1,2},
     * x={-1,-3}, alpha=1 gives {-2,-1}, then clamps to {0,0} with adjInds={1,1}. With isIntercept,
     * index 0 would keep -2 and get flag 0.
     */
    public static void daxpyWCon(int n, double alpha, double[] x, double[] y, int[] adjInds, boolean isNonNeg, boolean isIntercept)
    {
        int i = 0;
        // A zero n or zero alpha returns at once, so neither y nor adjInds is written and flags
        // from an earlier call remain.
        if (n > 0 && alpha != 0)
        {
            if (Math.abs(alpha) != 1)
            {
                for (i = 0; i <= n - 1; i++)
                {
                    y[i] += alpha * x[i];
                }
            }
            else
            {
                if (alpha != 1)
                {
                    for (i = 0; i <= n - 1; i++)
                    {
                        y[i] -= x[i];
                    }
                }
                else
                {
                    for (i = 0; i <= n - 1; i++)
                    {
                        y[i] += x[i];
                    }
                }
            }

            // adjInds must hold at least n entries here, and each one is rewritten: 1 where the
            // entry was clamped, 0 otherwise.
            if (isNonNeg)
            {
                for (i = 0; i <= n - 1; i++)
                {
                    if (y[i] < 0 && !(i == 0 && isIntercept))
                    {
                        y[i] = 0;
                        adjInds[i] = 1;
                    }
                    else
                    {
                        adjInds[i] = 0;
                    }
                }
            }
        }
    }


    /**
     * 计算gamma/tweedie/normal common_beta部分
     */
    public static double normalGradientCommenBeta(double variance, double link1st,
                                                  double phi, double weightVal,
                                                  double omega, double mu, double dependent)
    {
        double common = Double.NaN;
        // Gives w*omega*(y-mu)/(V*g'*phi). A zero variance, link derivative or phi yields an
        // infinite or NaN result.
        common = weightVal * omega * (dependent - mu) / (variance * link1st * phi);
        return common;
    }

    /**
     * 计算gamma/tweedie/normal hessian
     */
    public static double normalHessianWi(int accumStatsIndicator, double phi, double weightVal,
                                         double omega, double dependent, double mu, double variance,
                                         double variance1st, double link1st, double link2nd)
    {
        double Wi = 0;
        // weiValue ends as w*omega/(phi*g'^2*V). Example: w=1, omega=1, phi=2, g'=0.5, V=4 gives
        // 1/2/0.5=1, then /4=0.25, then /0.5=0.5.
        double weiValue = weightVal * omega / phi / link1st;
        weiValue /= variance;
        weiValue /= link1st;

        // 2: 含二阶导数项的完整 hessian, 1: 仅期望部分
        if (accumStatsIndicator == 2)
        {
            // coef1 is g''/(g'^3*V) and coef2 is V'/(g'^2*V^2). Their sum, weighted by the scaled
            // residual w*omega*(y-mu)/phi, is added to the expected part.
            double coef1 = link2nd / link1st;
            coef1 /= link1st;
            coef1 /= link1st;
            coef1 /= variance;

            double coef2 = variance1st / link1st;
            coef2 /= variance;
            coef2 /= link1st;
            coef2 /= variance;
            Wi = weiValue + weightVal * omega * (dependent - mu) / phi * (coef1 + coef2);
        }
        else if (accumStatsIndicator == 1)
        {
            Wi = weiValue;
        }

        // Any indicator other than 1 or 2 leaves Wi at 0.
        return Wi;
    }

    public static double normalHessianBetaTau(DistributionType distType, LinkFunctionType linkType, double phi, double weightVal,
                                              double omega, double dependent, double mu, double variance, double link1st, double param)
    {
        // For negative binomial with its own link, the term is w*omega*mu/phi. With another link
        // it is -w*omega*param*(y-mu)/(phi*(1+param*mu)^2*g'). Other distributions return the
        // negated normal gradient term.
        double vecPart = 0;
        if (distType == DistributionType.NEG_BINOMIAL)
        {
            if (linkType == LinkFunctionType.NEG_BINOMIAL)
            {
                vecPart = weightVal * omega * mu / phi;
            }
            else
            {
                // Example: w=omega=phi=1, param=0.5, mu=2, y=4, g'=1. work2 becomes
                // 0.5/(2*2)=0.125, then -0.125. work1 becomes 2, so vecPart=-0.25.
                double work1 = -weightVal * omega/ phi;
                double work2 = 1 + param * mu;
                work2 = param / (work2 * work2);
                work2 = work1 * work2;
                work1 =  (dependent - mu) / link1st;
                vecPart = work2 * work1;
            }
        }
        else
        {
            vecPart = -weightVal * omega * (dependent - mu) / (variance * link1st * phi);
        }

        return vecPart;
    }

    public static double ordinalGradientCommenBeta(double weightVal, double omega,
                                                   int dependent, double[] piArr,
                                                   double[] der1LinkArr, double[] diffDer1Arr,
                                                   double phi)
    {
        // dependent indexes the observed category in piArr and diffDer1Arr. The result is
        // -(w*omega/phi)*diffDer1[d]/pi[d].
        double tmp = (weightVal * omega) / phi;
        double tmp2 = tmp * diffDer1Arr[dependent] / piArr[dependent];
        return (-tmp2);
    }

    public static double ordinalHessianFisherPhiBeta(int accumStatsIndicator, double weightVal, double omega,
                                                     double[] piArr,
                                                     double[] der1LinkArr, double[] diffDer1Arr, double[] der2LinkArr,
                                                     int position,
                                                     int dependNumCats, double phi)
    {
        // Only indicator 1 computes a value, and any other value returns NaN. position+1 must be a
        // valid index in piArr and diffDer1Arr.
        double tmp2 = Double.NaN;
        if (accumStatsIndicator == 1)
        {
            double tmp = (weightVal * omega) / phi;
            tmp2 = tmp * der1LinkArr[position] *
                   (diffDer1Arr[position] / piArr[position] - diffDer1Arr[position + 1] / piArr[position + 1]);
        }
        return (tmp2);
    }

    /**
     * for position==i
     */
    public static double ordinalHessianNewtonPhiJBeta(int accumStatsIndicator, double weightVal, double omega,
                                                      double[] piArr,
                                                      double[] der1LinkArr, double[] diffDer1Arr, double[] der2LinkArr,
                                                      int dependent,
                                                      int dependNumCats, double phi)
    {
        // Indicator 1 matches the Fisher term with position set to dependent. Indicator 2 returns
        // the scaled (der2[d]*pi[d]-der1[d]*diffDer1[d])/pi[d]^2, or 0 for the last category. Any
        // other indicator returns NaN.
        double tmp2 = Double.NaN;
        if(accumStatsIndicator == 1)
        {
            double tmp = (weightVal * omega) / phi;
            tmp2 = tmp * der1LinkArr[dependent] *
                   (diffDer1Arr[dependent] / piArr[dependent] - diffDer1Arr[dependent + 1] / piArr[dependent + 1]);
        }
        else if(accumStatsIndicator == 2)
        {
            if(dependent < dependNumCats - 1)
            {
                double tmp = (weightVal * omega) / phi;
                double pi2 = piArr[dependent] * piArr[dependent];
                tmp2 =
                        tmp * (der2LinkArr[dependent] * piArr[dependent] - der1LinkArr[dependent] * diffDer1Arr[dependent]) /
                        pi2;
            }
            else
            {
                tmp2 = 0;
            }
        }
        return (tmp2);
    }

    /**
     * for position= i - 1
     */
    public static double ordinalHessianNewtonPhiJPreBeta(int accumStatsIndicator, double weightVal, double omega,
                                                      double[] piArr,
                                                      double[] der1LinkArr, double[] diffDer1Arr, double[] der2LinkArr,
                                                      int dependent,
                                                      int dependNumCats, double phi)
    {
        double tmp2 = 0;
         // Returns 0 unless the indicator is 2 and the category is not the first. In that case the
         // link derivatives at index dependent-1 are paired with pi and diffDer1 at dependent.
         if(accumStatsIndicator == 2 && dependent > 0)
        {
            double tmp = (weightVal * omega) / phi;
            double pi2 = piArr[dependent] * piArr[dependent];
            tmp2 =
                    tmp * (der2LinkArr[dependent - 1] * piArr[dependent] - der1LinkArr[dependent - 1] * diffDer1Arr[dependent]) /
                    pi2;
        }
        return (tmp2);
    }

    /**
     * 当position = i 时使用。
     */
    public static double ordinalHessianBeta(int accumStatsIndicator, double weightVal, double omega, double[] piArr,
                                            double[] der1LinkArr, double[] diffDer1Arr, double[] der2LinkArr,
                                            int dependent, int dependNumCats, double phi)
    {
        double tmp = (weightVal * omega) / phi;
        double tmp3 = 0;
        // Indicator 1 sums diffDer1[j]^2/pi[j] over every category, so the result does not depend
        // on the observed category.
        if (accumStatsIndicator == 1)
        {
            for (int j = 0; j < dependNumCats; j++)
            {
                tmp3 += diffDer1Arr[j] * diffDer1Arr[j] / piArr[j];
            }
            tmp3 *= tmp;
        }
        else if (accumStatsIndicator == 2) //分为三种情况
        {
            double pi2 = piArr[dependent] * piArr[dependent];
            double diff_der2 = 0;
            // Only the first category takes der2 alone, and only the last takes the negated lower
            // der2. Middle categories take the difference between the two.
            if (dependent == 0)
            {
                diff_der2 = der2LinkArr[dependent];
            }
            else if(dependent == dependNumCats - 1)
            {
                diff_der2 = -der2LinkArr[dependent - 1];
            }
            else
            {
                diff_der2 = der2LinkArr[dependent] - der2LinkArr[dependent - 1];
            }
            double diff_der1 = diffDer1Arr[dependent];
            // Example: scale 1, pi=0.5, diff_der2=0.2, diff_der1=0.4 gives (0.1-0.16)/0.25=-0.24,
            // which is negated to 0.24.
            tmp3 = tmp * (diff_der2 * piArr[dependent] - diff_der1 * diff_der1) / pi2;
            tmp3 = -tmp3;
        }

        return tmp3;
    }

    public static double nominalGradientBeta(double weightVal, double omega, double[] piArr,
                                             int dependent, int position,
                                             double phi)
    {
        double tmp = weightVal * omega / phi;
        // Gives the scale times (1-pi) for the observed category and times -pi for any other.
        // Example: with scale 2 and pi=0.3, the result is 1.4 or -0.6.
        if(position == dependent)
        {
            tmp *= (1 - piArr[position]);
        }
        else
        {
            tmp *= (-piArr[position]);
        }
        return tmp;
    }

    public static double nominalHessianBeta(double weightVal, double omega,
                                            double[] piArr,
                                            int dependent, int position,
                                            double phi)
    {
        double tmp = weightVal * omega / phi;
        // The diagonal gives scale*pi*(1-pi). Off the diagonal the pair is position and dependent,
        // giving -scale*pi[position]*pi[dependent]. Example: pi={0.2,0.5}, dependent 1, position
        // 0, scale 1 gives -0.1.
        if(position == dependent)
        {
            tmp = tmp * piArr[position] * (1 - piArr[position]);
        }
        else
        {
            tmp = -tmp * piArr[position] * piArr[dependent];
        }
        return tmp;
    }

}
