package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Logarithmic link function class.
 * 
 * <pre>
 * link(mu): 
 *      MissingValue.getMissing(), if mu is less than or equal to zero 
 *      Math.log( mu ), otherwise
 * 
 * derivative1Link(mu): 
 *      MissingValue.getMissing(), if mu is less than or equal to zero 
 *      1.0 / mu, if mu is more than zero
 * 
 * derivative2Link(mu): 
 *       MissingValue.getMissing(), if mu is less than or equal to zero 
 *      -1.0 / (mu * mu), if mu is more than zero.
 * 
 * inverse(eta): 
 *      0.0,           if eta is less than -744.44
 *      Math.exp (eta), if eta is not more than 709.78
 *      MissingValue.getMissing(), otherwise
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkLog")
public class LinkLog extends LinkLogit {
    @Override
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

        // Double.compare ranks -0.0 below 0.0, so both zeros and every negative mu return the
        // missing value. Example: mu = 1 gives 0.
        if (1 == Double.compare(mu, 0.0)) {
            result = Math.log(mu);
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

        // Below -744.44 the mean is set to 0 directly. Up to 709.78, Math.exp stays finite. Above
        // that, the result stays missing rather than becoming infinite.
        if (Double.compare(eta, -744.44) == -1 ) {
            result = 0.0;
        } else if (Double.compare(eta, 709.78) != 1) {
            result = Math.exp(eta);
        }

        if (!MissingValue.isMissing(result)) {
            if (Double.compare(result,0.0) == -1) {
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
        if (Double.compare(mu, 0.0) == 1) {
            // Example: mu = 0.5 gives 2.
            result = 1.0 / mu;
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
        if (Double.compare(mu, 0.0) == 1) {
            // Example: mu = 0.5 gives -4.
            double powMinus2 = Math.pow(mu, -2.0);
            if (!MissingValue.isMissing(powMinus2)) {
                result = -powMinus2;
            }
        }
        return result;
    }
}
