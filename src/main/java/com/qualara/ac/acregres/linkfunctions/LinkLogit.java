package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Logit link function class.
 * 
 * <pre>
 * link(mu): 
 *      Math.log ( mu/(1-mu) ), if mu is in range ( 0, 1 ),
 *       MissingValue.getMissing(), otherwise.
 * 
 * derivative1Link(mu): 
 *      1.0 / ( mu*(1.0 - mu)), if mu is in (0, 1), 
 *       MissingValue.getMissing(), otherwise
 * 
 * derivative2Link(mu): 
 *       (2.0 * mu - 1.0) / (Math.pow(mu*(1.0-mu), 2.0)), 
 *       if mu is in (0,1),  MissingValue.getMissing(), otherwise
 * 
 * inverse(eta): 
 *       Math.exp (eta) / (1.0 + Math.exp (eta)),  
 *       if eta is in range [-744.44, 709.78], 
 * 
 *       0.0,  if eta is less than -744.44,
 * 
 *       1.0, 
 *       if eta is more than 709.78
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkLogit")
public class LinkLogit implements LinkFunction {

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
        double result = MissingValue.getMissing();
        // Both mu and 1 - mu must be positive, so 0, 1, values outside that range and NaN return
        // the missing value. Example: mu = 0.8 gives log(4) = 1.386.
        double oneMinusMu = 1 - mu;
        if (mu > 0.0 && oneMinusMu > 0.0) {
            result = Math.log(mu / oneMinusMu);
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

        // These clamps keep Math.exp finite: above 709.78 the mean is 1, and below -744.44 it is
        // 0.
        if (eta > 709.78) {
            result = 1.0;
        } else if (eta < -744.44) {
            result = 0.0;
        } else {
            // Example: eta = 1.386 gives 4 / 5 = 0.8, the inverse of the link example.
            result = Math.exp(eta);
            result = result / (1.0 + result);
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
        if (mu > 0.0 && oneMinusMu > 0.0) {
            // Example: mu = 0.8 gives 1 / 0.16 = 6.25.
            result = 1.0 / (mu * oneMinusMu);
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
            double prod = mu * oneMinusMu;
            // Example: mu = 0.8 gives 0.6 / 0.0256 = 23.44.
            double powMinus2 = Math.pow(prod, -2.0);
            if (!MissingValue.isMissing(powMinus2)) {
                result = (2.0 * mu - 1.0) * powMinus2;
            }
        }

        return result;
    }
}
