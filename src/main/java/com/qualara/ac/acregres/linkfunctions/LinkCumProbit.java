package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Cumulative probit link function class.
 * 
 * <pre>
 * link(mu): 
 *      the probit link of mu (see LinkProbit)
 * 
 * derivative1Link(mu): 
 *      0.0, if mu is in {0, 1} 
 *      1.0 / (first derivative of the probit link at mu), if mu is in (0, 1).
 *      MissingValue.getMissing(), otherwise.
 * 
 * derivative2Link(mu):
 *      0.0, if mu is in {0, 1} 
 *      -link(mu) * derivative1Link(mu), 
 *      if mu is in (0,1)
 *      MissingValue.getMissing()  otherwise
 * 
 * inverse(eta): 
 *      the inverse of the probit link (see LinkProbit)
 * </pre>
 * 
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkCumProbit")
public class LinkCumProbit extends LinkProbit {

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
        // The derivative of the LinkProbit link is inverted to give the derivative of the inverse
        // with respect to eta. A missing or zero value from the parent is returned as it is, not
        // inverted.
        double result = MissingValue.getMissing();
        if (mu > 0.0 && mu < 1.0) {
            result = super.get1stDerivativeValue(mu);
            if (!MissingValue.isMissing(result) && 0.0 != result) {
                result = 1.0 / result;
            }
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
        if (mu > 0.0 && mu < 1.0) {
            double probit = super.compute(mu);
            // This calls this class's override, so the value is already inverted, and the product
            // is -link(mu) times that slope. If either value is missing, the result stays missing.
            double deriv1stValue = get1stDerivativeValue(mu);
            if (!MissingValue.isMissing(deriv1stValue)
                    && !MissingValue.isMissing(probit)) {
                result = -probit * deriv1stValue;
            }

        } else if (0.0 == mu || 1.0 == mu) {
            result = 0.0;
        }

        return result;
    }
}
