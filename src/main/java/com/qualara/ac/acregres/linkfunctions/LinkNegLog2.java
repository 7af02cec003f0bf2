package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

/**
 * Double logarithmic link function class
 * 
 * <pre>
 * link(mu): 
 *      -Math.log(-Math.log(mu)), if mu is in range (0, 1),
 *       MissingValue.getMissing(), otherwise
 * 
 * derivative1Link(mu): 
 *      -1.0 / (mu * Math.log(mu)), if mu is in (0,1),
 *      MissingValue.getMissing(), otherwise.
 * 
 * derivative2Link(mu): 
 *      (1 + Math.log(mu)) / (Math.pow(mu * Math.log(mu), 2.0)), if mu is in (0,1),
 *      MissingValue.getMissing(), otherwise.
 * 
 * inverse(eta): 
 *      Math.exp( -Math.exp(-eta) ), if eta is in the range [-709.78, 744.44] 
 *                                            0.0,            if less than -709.78
 *                                            1.0,            if greater than 744.44
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkNegLog2")
public class LinkNegLog2 implements LinkFunction {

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
        if (mu > 0.0 && mu < 1.0) {
            // Both ends 0 and 1 return the missing value. Example: mu = 0.5 gives -log(0.6931) =
            // 0.3665.
            result = -Math.log(-Math.log(mu));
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
        // The tests work on -eta. Above 744.44, exp(-eta) is negligible and the mean is 1. Below
        // -709.78, Math.exp(-eta) would overflow, so the mean is 0.
        double mEta = -eta;
        if (mEta < -744.44) {
            result = 1.0;
        } else if (mEta > 709.78) {
            result = 0.0;
        } else {
            double mExpMEta = -Math.exp(mEta);
            // Once -exp(-eta) is below -744.44, the outer exp underflows and the mean is 0.
            // Example: eta = 0.3665 gives exp(-0.6931) = 0.5.
            if (mExpMEta < -744.44) {
                result = 0.0;
            } else {
                result = Math.exp(mExpMEta);
            }
        }

        // Any result outside [0, 1] becomes the missing value.
        if (!MissingValue.isMissing(result)) {
            if (result < 0.0 || result > 1.0) {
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

        if (mu > 0.0 && mu < 1.0) {
            // Example: mu = 0.5 gives -1 / (0.5 * -0.6931) = 2.885.
            result = -1.0 / (mu * Math.log(mu));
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
            // Example: mu = 0.5 gives (1 - 0.6931) / 0.1201 = 2.555. A missing Power.pow result
            // leaves the missing value.
            double muLogMu = mu * Math.log(mu);
            double powMinus2 = Power.pow(muLogMu, -2.0);
            if (!MissingValue.isMissing(powMinus2)) {
                result = (1.0 + Math.log(mu)) * powMinus2;
            }
        }
        return result;
    }

}
