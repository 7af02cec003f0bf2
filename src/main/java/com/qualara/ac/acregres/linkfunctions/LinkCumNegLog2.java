/*
 * Cumulative variant of the double-log link: it keeps compute and getInverseValue from LinkNegLog2
 * and replaces both derivatives with mu-based expressions, returning 0 at mu = 0 or 1 and the
 * missing marker outside [0, 1].
 */
package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Double logarithmic link function class.
 * 
 * <pre>
 * link(mu): 
 *      -Math.log(-Math.log(mu)), if mu is in range ( 0, 1 )
 *      MissingValue.getMissing(), otherwise
 * 
 * inverse(eta): 
 *      Math.exp( -Math.exp(-eta) )
 * </pre>
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkCumNegLog2")
public class LinkCumNegLog2 extends LinkNegLog2 {

    @Override
    public String copyright() {
        return "Copyright Example Corp. 2011";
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
            // At mu = 0.5 this gives 0.5·0.6931 ≈ 0.3466; the largest value, 1/e, occurs at mu =
            // 1/e.
            result = -mu * Math.log(mu);
        } else if (0.0 == mu || 1.0 == mu) {
            result = 0.0;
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
        if (mu > 0.0 && mu <= 1.0) {
            double logMu = Math.log(mu);
            // At mu = 0.5, log(mu) ≈ -0.6931 and the result is 0.5·(-0.6931)·0.3069 ≈ -0.106; at
            // mu = 1 the log is 0, so the result is 0.
            result = mu * logMu * (1.0 + logMu);
        } else if (0.0 == mu || 1.0 == mu) {
            result = 0.0;
        }

        return result;
    }
}
