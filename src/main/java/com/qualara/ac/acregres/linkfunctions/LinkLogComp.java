/*
 * Log-complement link: compute gives log(1 - mu) for any mu below 1, including negative values,
 * and getInverseValue returns 1 - exp(eta) with cutoffs at both extremes. Both derivative methods
 * apply the same 1 - mu > 0 test and return the missing marker otherwise; the class holds no
 * state.
 */
package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

/**
 * Log complement link function class
 * 
 * <pre>
 * link(mu): 
 *  Math.log(1.0 - mu), if mu is in range (-Infinity,1), 
 *  MissingValue.getMissing() otherwise
 * 
 * inverse(eta): 
 *  1.0 - Math.exp(eta)
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkLogComp")
public class LinkLogComp implements LinkFunction {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * com.qualara.ac.acregres.linkfunctions.LinkFunction#compute(double)
     */
    @Override
    public double compute(double mu) {
        double result = MissingValue.getMissing();

        double oneMinusMu = 1 - mu;

        // Testing 1 - mu > 0 rather than a range lets mu = -1 give log 2, while mu = 1 or above is
        // rejected.
        if (oneMinusMu > 0.0) {
            result = Math.log(oneMinusMu);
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
        double result = MissingValue.getMissing();

        // Below the lower cutoff exp(eta) is treated as zero, giving 1; above 709.78 the result
        // stays missing. eta = 0 gives 1 - 1 = 0.
        if (eta < -744.44) {
            result = 1.0;
        } else if (eta <= 709.78) {
            result = 1.0 - Math.exp(eta);
        }

        if (!MissingValue.isMissing(result)) {
            if (result > 1.0) {
                result = MissingValue.getMissing();
            }
        }
        return result;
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
        double oneMinusMu = 1.0 - mu;
        if (oneMinusMu > 0.0) {
            // The derivative of log(1 - mu) is -1/(1 - mu); mu = 0.5 gives -2.
            result = -1.0 / oneMinusMu;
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
        double oneMinusMu = 1.0 - mu;
        if (oneMinusMu > 0.0) {
            // The second derivative is -(1 - mu)^-2, e.g. -4 at mu = 0.5; a missing result from
            // Power.pow leaves the result missing.
            double powMinus2 = Power.pow(oneMinusMu, -2.0);
            if (!MissingValue.isMissing(powMinus2)) {
                result = -powMinus2;
            }

        }

        return result;

    }
}
