package com.qualara.math.statistics;

import com.qualara.math.MissingValue;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.special.Erf;
import org.apache.commons.math3.special.Gamma;

/**
 * Cumulative distribution functions (cdf) and their inverses (idf) of the normal, t, chi-square
 * and F distributions, and the log gamma function. The work is handed to commons-math3.
 * <p>
 * Every function returns the missing value when an argument is missing or outside its domain (a
 * non-positive degree of freedom or standard deviation, a probability outside [0, 1]), so callers
 * test results with MissingValue.isMissing instead of catching exceptions.
 */
public final class DistributionFunctions {

    /** inverse cumulative accuracy asked from the commons-math3 solvers */
    private static final double INV_ACCURACY = 1.0e-14;

    private DistributionFunctions() {
    }

    private static boolean anyMissing(double a, double b) {
        return MissingValue.isMissing(a) || MissingValue.isMissing(b);
    }

    private static boolean badProb(double p) {
        return MissingValue.isMissing(p) || p < 0.0 || p > 1.0;
    }

    /**
     * Standard normal cdf, P(Z &lt;= x).
     */
    public static double cdfStdNorm(double x) {
        if (MissingValue.isMissing(x)) {
            return MissingValue.getMissing();
        }
        // 0.5 * erfc(-x / sqrt(2)) keeps full relative accuracy far in the lower tail.
        return 0.5 * Erf.erfc(-x / Math.sqrt(2.0));
    }

    /**
     * Normal cdf with the given mean and standard deviation.
     */
    public static double cdfNorm(double x, double mean, double sd) {
        if (anyMissing(x, mean) || MissingValue.isMissing(sd) || sd <= 0.0) {
            return MissingValue.getMissing();
        }
        return cdfStdNorm((x - mean) / sd);
    }

    /**
     * Standard normal quantile: the z with P(Z &lt;= z) = p (-infinity at 0, +infinity at 1).
     */
    public static double idfStdNorm(double p) {
        if (badProb(p)) {
            return MissingValue.getMissing();
        }
        if (p == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        if (p == 1.0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.sqrt(2.0) * Erf.erfInv(2.0 * p - 1.0);
    }

    /**
     * Normal quantile with the given mean and standard deviation.
     */
    public static double idfNorm(double p, double mean, double sd) {
        if (badProb(p) || MissingValue.isMissing(mean) || MissingValue.isMissing(sd) || sd <= 0.0) {
            return MissingValue.getMissing();
        }
        return new NormalDistribution(null, mean, sd, INV_ACCURACY).inverseCumulativeProbability(p);
    }

    /**
     * Student t cdf with df degrees of freedom (df may be fractional).
     */
    public static double cdfT(double x, double df) {
        if (anyMissing(x, df) || df <= 0.0) {
            return MissingValue.getMissing();
        }
        if (Double.isInfinite(x)) {
            return x > 0 ? 1.0 : 0.0;
        }
        return new TDistribution(null, df, INV_ACCURACY).cumulativeProbability(x);
    }

    /**
     * Student t quantile with df degrees of freedom.
     */
    public static double idfT(double p, double df) {
        if (badProb(p) || MissingValue.isMissing(df) || df <= 0.0) {
            return MissingValue.getMissing();
        }
        if (p == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        if (p == 1.0) {
            return Double.POSITIVE_INFINITY;
        }
        return new TDistribution(null, df, INV_ACCURACY).inverseCumulativeProbability(p);
    }

    /**
     * Chi-square cdf with df degrees of freedom; 0 for x &lt;= 0.
     */
    public static double cdfChi(double x, double df) {
        if (anyMissing(x, df) || df <= 0.0) {
            return MissingValue.getMissing();
        }
        if (x <= 0.0) {
            return 0.0;
        }
        if (Double.isInfinite(x)) {
            return 1.0;
        }
        // P(df/2, x/2), the regularized lower incomplete gamma function.
        return Gamma.regularizedGammaP(df / 2.0, x / 2.0);
    }

    /**
     * Chi-square quantile with df degrees of freedom.
     */
    public static double idfChi(double p, double df) {
        if (badProb(p) || MissingValue.isMissing(df) || df <= 0.0) {
            return MissingValue.getMissing();
        }
        if (p == 1.0) {
            return Double.POSITIVE_INFINITY;
        }
        return new ChiSquaredDistribution(null, df, INV_ACCURACY).inverseCumulativeProbability(p);
    }

    /**
     * F cdf with df1 numerator and df2 denominator degrees of freedom; 0 for x &lt;= 0.
     */
    public static double cdfF(double x, double df1, double df2) {
        if (anyMissing(x, df1) || MissingValue.isMissing(df2) || df1 <= 0.0 || df2 <= 0.0) {
            return MissingValue.getMissing();
        }
        if (x <= 0.0) {
            return 0.0;
        }
        if (Double.isInfinite(x)) {
            return 1.0;
        }
        return new FDistribution(null, df1, df2, INV_ACCURACY).cumulativeProbability(x);
    }

    /**
     * Natural logarithm of the gamma function, ln(Gamma(x)), for x &gt; 0; missing otherwise.
     */
    public static double spssdnlgam(double x) {
        if (MissingValue.isMissing(x) || x <= 0.0) {
            return MissingValue.getMissing();
        }
        return Gamma.logGamma(x);
    }
}
