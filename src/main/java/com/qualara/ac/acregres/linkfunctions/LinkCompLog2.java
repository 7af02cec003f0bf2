/*
 * Complementary log-log link: compute turns a probability mu in the open interval (0, 1) into
 * log(-log(1 - mu)), getInverseValue maps eta back through guarded exponentials, and the two
 * derivative methods give the first and second derivatives of the link with respect to mu. The
 * class holds no state, so calls are independent, and inputs outside a method's domain yield
 * MissingValue.getMissing() rather than an exception.
 */
package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

/**
 * Complementary log-log link function class.
 * 
 * <pre>
 * link(mu): 
 *      Math.log(-Math.log(1 - mu)), if mu is in range (0, 1),
 *      MissingValue.getMissing(), otherwise
 * </pre>
 * 
 * <pre>
 * inverse(eta): 
 *      1 - Math.exp(-Math.exp(eta))
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkCompLog2")
public class LinkCompLog2 implements LinkFunction {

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
        // Both ends are excluded because at mu = 0 the outer log sees zero and at mu = 1 the inner
        // one does; mu = 0.5 gives log(0.6931) ≈ -0.3665.
        if (mu > 0.0 && mu < 1.0) {
            result = Math.log(-Math.log(1.0 - mu));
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

        // Very negative eta returns 0 and very large eta returns 1 without calling Math.exp; in
        // between, eta = 0 gives 1 - exp(-1) ≈ 0.6321.
        if (eta < -744.44) {
            result = 0.0;
        } else if (eta > 709.78) {
            result = 1.0;
        } else {
            double mExpEta = -Math.exp(eta);
            // When -exp(eta) falls below the same lower cutoff, its exponential is taken as zero
            // and the result is set straight to 1.
            if (mExpEta < -744.44) {
                result = 1.0;
            } else {
                result = 1.0 - Math.exp(mExpEta);
            }
        }

        // Any computed value outside [0, 1] becomes the missing marker, so callers get either a
        // probability or missing.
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
            // The derivative 1 / ((1 - mu)·(-log(1 - mu))) is written with both signs flipped; at
            // mu = 0.5 it is 1 / 0.3466 ≈ 2.885.
            result = 1.0 / ((mu - 1.0) * Math.log(1.0 - mu));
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
            double prod = (mu - 1.0) * Math.log(1.0 - mu);
            // The Power.pow result is checked against the missing marker before use; at mu = 0.5,
            // prod ≈ 0.3466, its -2 power ≈ 8.33, and the result is -(1 - 0.6931)·8.33 ≈ -2.56.
            double powMinus2 = Power.pow(prod, -2.0);
            if (!MissingValue.isMissing(powMinus2)) {
                result = -(1.0 + Math.log(1.0 - mu)) * powMinus2;
            }
        }

        return result;
    }
}
