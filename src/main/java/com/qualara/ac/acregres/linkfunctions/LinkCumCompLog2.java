package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;

/**
 * Complementary log log cumulative link function
 * 
 * <pre>
 * link(mu): 
 *      Math.log(-Math.log(1 - mu)), if mu is in range (0, 1), 
 *      MissingValue.getMissing(), otherwise.
 * 
 * derivative1Link(mu): 
 *      0.0, if mu is in {0, 1} 
 *      -(1.0 - mu) * Math.log(1.0 - mu), if mu is in (0, 1). 
 *      Double.NaN, otherwise.
 * 
 * derivative2Link(mu): 
 *      0.0, if mu is in {0, 1} 
 *      -(1.0 - mu) * Math.log(1 - mu) * (1.0 + Math.log(1.0 - mu)), if mu is in (0, 1). 
 *      Double.NaN, otherwise.
 * 
 * inverse(eta): 
 *      1 - Math.exp(-Math.exp(eta))
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkCumCompLog2")
public class LinkCumCompLog2 extends LinkCompLog2 {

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
        // compute and getInverseValue are inherited. This returns the derivative of the inverse
        // with respect to eta, written in mu, and out-of-range mu gives Double.NaN, not the
        // missing value. Both ends return 0. Example: mu = 0.5 gives 0.3466.
        double result = Double.NaN;
        double oneMinusMu = 1.0 - mu;
        if (mu > 0.0 && oneMinusMu > 0.0) {
            result = -oneMinusMu * Math.log(oneMinusMu);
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
        double result = Double.NaN;

        double oneMinusMu = 1.0 - mu;
        if (mu > 0.0 && oneMinusMu > 0.0) {
            // Example: mu = 0.5 gives -0.5 * -0.6931 * 0.3069 = 0.1064.
            double prod = Math.log(oneMinusMu);
            result = -oneMinusMu * prod * (1.0 + prod);
        } else if (0.0 == mu || 1.0 == mu) {
            result = 0.0;
        }

        return result;
    }

}
