package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * Probit link function class.
 * 
 * <pre>
 * link(mu): 
 *      the standard normal quantile of mu, if mu is in range ( 0, 1 ),
 *      MissingValue.getMissing(), otherwise
 * 
 * derivative1Link(mu): 
 *      1.0 / phi(link(mu)) = sqrt(2 PI) * exp(link(mu)^2 / 2), if mu is in (0, 1),
 *      MissingValue.getMissing(), otherwise
 * 
 * derivative2Link(mu): 
 *      link(mu) * derivative1Link(mu)^2, if mu is in (0, 1),
 *      MissingValue.getMissing(), otherwise
 * 
 * inverse(eta): 
 *      the standard normal cdf of eta (0 and 1 far in the tails)
 * </pre>
 * 
 * phi is the standard normal density.
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkProbit")
public class LinkProbit implements LinkFunction {

    /** sqrt(2 PI), the reciprocal of the standard normal density at 0 */
    private static final double SQRT_2PI = Math.sqrt(2.0 * Math.PI);

    /** the most Halley steps used to polish the quantile */
    private static final int MAX_REFINE = 4;

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acregres.linkfunctions.LinkFunction#compute(double)
     */
    @Override
    public double compute(double mu) {
        // The quantile is infinite at 0 and 1, so both ends, values outside the range and NaN
        // return the missing value. Example: mu = 0.975 gives 1.95996.
        double result = MissingValue.getMissing();
        if (mu > 0.0 && mu < 1.0) {
            result = quantile(mu);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.qualara.ac.acregres.linkfunctions.LinkFunction#getInverseValue(double )
     */
    @Override
    public double getInverseValue(double eta) {
        // The cdf accepts every eta and tends to 0 and 1 in the tails; a missing eta stays
        // missing. Example: eta = 1.95996 gives 0.975.
        return DistributionFunctions.cdfStdNorm(eta);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acregres.linkfunctions.LinkFunction#
     * get1stDerivativeValue(double)
     */
    @Override
    public double get1stDerivativeValue(double mu) {
        double result = MissingValue.getMissing();
        if (mu > 0.0 && mu < 1.0) {
            // d quantile / d mu is the reciprocal of the density at the quantile. Example: mu =
            // 0.5 gives sqrt(2 PI) = 2.5066.
            double eta = quantile(mu);
            result = SQRT_2PI * Math.exp(0.5 * eta * eta);
            if (!isValid(result)) {
                result = MissingValue.getMissing();
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acregres.linkfunctions.LinkFunction#
     * get2ndDerivativeValue(double)
     */
    @Override
    public double get2ndDerivativeValue(double mu) {
        double result = MissingValue.getMissing();
        if (mu > 0.0 && mu < 1.0) {
            // Differentiating 1 / phi(eta) by mu gives eta / phi(eta) * d eta / d mu, that is
            // eta * g'(mu)^2. It is 0 at mu = 0.5 and takes the sign of eta elsewhere.
            double eta = quantile(mu);
            double deriv1 = SQRT_2PI * Math.exp(0.5 * eta * eta);
            result = eta * deriv1 * deriv1;
            if (!isValid(result)) {
                result = MissingValue.getMissing();
            }
        }
        return result;
    }

    /**
     * The standard normal quantile of p, 0 &lt; p &lt; 1, to full double accuracy in both tails.
     * The start value comes from DistributionFunctions.idfStdNorm (or, where that gives an
     * infinity for p within about 1e-16 of 0 or 1, from the tail expansion of the quantile); a
     * few Halley steps on the cdf then polish it, working on the lower tail so that tiny
     * probabilities keep their relative accuracy.
     */
    private static double quantile(double p) {
        boolean upper = p > 0.5;
        double q = upper ? 1.0 - p : p;
        double z = DistributionFunctions.idfStdNorm(q);
        if (Double.isInfinite(z) || MissingValue.isMissing(z)) {
            // Lower tail: z ~ -sqrt(t - log(t) - log(2 PI)) with t = -2 log(q).
            double t = -2.0 * Math.log(q);
            z = -Math.sqrt(t - Math.log(t) - Math.log(2.0 * Math.PI));
        }
        for (int i = 0; i < MAX_REFINE; i++) {
            double err = DistributionFunctions.cdfStdNorm(z) - q;
            double u = err * SQRT_2PI * Math.exp(0.5 * z * z);
            if (!isValid(u)) {
                break;
            }
            double step = u / (1.0 + 0.5 * z * u);
            z -= step;
            if (Math.abs(step) <= 1.0e-15 * Math.max(1.0, Math.abs(z))) {
                break;
            }
        }
        return upper ? -z : z;
    }

    /**
     * True only strictly inside plus or minus Double.MAX_VALUE, so NaN and the infinities fail.
     */
    private static boolean isValid(double x) {
        return x < Double.MAX_VALUE && x > -Double.MAX_VALUE;
    }
}
