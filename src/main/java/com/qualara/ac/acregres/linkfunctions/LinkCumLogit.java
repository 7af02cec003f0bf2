package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Cumulative Logit link function class.
 * 
 * <pre>
 * link(mu): 
 *      Math.log ( mu / (1-mu) ), if mu is in range ( 0,1 ), 
 *      MissingValue.getMissing() , otherwise
 * 
 * derivative1Link(mu): 
 *      0.0, if mu is in {0, 1} 
 *      mu * (1.0 - mu),  if mu is in (0, 1). 
 *      MissingValue.getMissing(), otherwise.
 * 
 * derivative2Link(mu): 
 *      0.0, if mu is in {0, 1} 
 *      mu * (1.0 - mu) * (1.0 - 2.0 * mu), if mu is in (0, 1).
 *      MissingValue.getMissing(), otherwise.
 * 
 * inverse(eta): 
 *      1/(1 + Math.exp(-1 * eta)) 
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkCumLogit")
public class LinkCumLogit extends LinkLogit {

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
        // compute and getInverseValue come from LinkLogit. These derivatives are of the inverse
        // with respect to eta, written in mu. Both ends return 0, and values outside [0, 1] return
        // the missing value. Example: mu = 0.8 gives 0.16.
        double result = MissingValue.getMissing();
        double oneMinusMu = 1.0 - mu;
        if (mu > 0.0 && oneMinusMu > 0.0) {
            result = mu * oneMinusMu;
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

        double oneMinusMu = 1.0 - mu;
        if (mu > 0.0 && oneMinusMu > 0.0) {
            // Example: mu = 0.8 gives 0.16 * (1 - 1.6) = -0.096.
            result = mu * oneMinusMu * (1.0 - 2.0 * mu);
        } else if (0.0 == mu || 1.0 == mu) {
            result = 0.0;
        }

        return result;
    }
}
