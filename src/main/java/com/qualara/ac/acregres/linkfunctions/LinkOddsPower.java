/*
 * Odds-power link with a fixed exponent alpha: compute raises the odds mu/(1 - mu) to alpha and
 * rescales, getInverseValue reverses that, and the derivative methods give the first and second
 * derivatives with respect to mu. An alpha of exactly 0 switches each method to the logit form.
 * Intermediate powers pass through isValid, and anything infinite or NaN becomes the missing
 * marker; the inverse is further limited to [0, 1].
 */
package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

/**
 * Odds power link function class.
 * 
 * <pre>
 * link(mu):
 *      (Math.pow( mu/(1-mu), alpha ) - 1) / alpha, if mu is in range ( 0, 1 ) and alpha != 0,
 *      Math.log( mu/(1-mu) ), if mu is in range ( 0, 1 ) and alpha = 0,
 *       MissingValue.getMissing(), otherwise 
 * inverse(eta): 
 *      pow(1.0 + alpha * eta, 1/alpha)/( 1.0 + pow(1.0 + alpha * eta, 1/alpha) ),
 *         if alpha != 0
 *          Math.exp(eta) / ( 1.0 + Math.exp(eta)) if alpha = 0
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkOddsPower")
public class LinkOddsPower implements LinkFunction {

    /**
     * Assigned only by the constructor and read by each link method; exactly 0 selects the logit
     * branch.
     */
    private double alpha;


    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * Creates an odds power link function.
     * 
     * @param dParam
     *            a double parameter. This will be set as odds power link's alpha
     *            value.
     */
    public LinkOddsPower(final double dParam ) {

        this.alpha = dParam;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acregres.linkfunctions.LinkFunction#compute(double)
     */
    @Override
    public double compute(final double mu) {
        double result = MissingValue.getMissing();
        if (mu > 0.0 && mu < 1.0) {

            double ratio = mu / (1.0 - mu);

            // The comparison is exact, so a tiny nonzero alpha still takes the power branch.
            if (this.alpha == 0.0) {
                result = Math.log(ratio);
            } else {
                // With mu = 0.8 and alpha = 2 the odds are 4, the power 16, and the result (16 -
                // 1)/2 = 7.5.
                result = Power.pow(ratio, this.alpha);
                if (this.isValid(result)) {
                    result = (result - 1.0) / this.alpha;
                } else {
                    result = MissingValue.getMissing();
                }
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.qualara.ac.acregres.linkfunctions.LinkFunction#getInverseValue(double)
     */
    @Override
    public double getInverseValue(double eta) {
        double result = MissingValue.getMissing();

        if (this.alpha == 0.0) {
            double expon = Math.exp(eta);
            if (this.isValid(expon)) {
                result = expon / (1.0 + expon);
            }
        } else {
            // Reverses compute: for alpha = 2 and eta = 7.5, powArg = 16, its square root 4 is the
            // odds, and 4/5 = 0.8 recovers mu.
            double powArg = 1.0 + this.alpha * eta;
            result = Power.pow(powArg, 1.0 / this.alpha);
            if (this.isValid(result)) {
                result = result / (1.0 + result);
            } else {
                result = MissingValue.getMissing();
            }
        }

        // Values outside [0, 1] are not probabilities, so they are mapped to the missing marker.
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
    public double get1stDerivativeValue(final double mu) {
        double result = MissingValue.getMissing();

        if (mu > 0.0 && mu < 1.0) {

            double ratio = mu / (1.0 - mu);

            double product = mu * (1.0 - mu);

            if (this.alpha == 0.0) {
                result = 1.0 / product;
            } else {
                // The derivative is odds^alpha/(mu(1 - mu)); mu = 0.8 and alpha = 2 give 16/0.16 =
                // 100, and alpha = 0 reduces to the logit's 1/(mu(1 - mu)).
                result = Power.pow(ratio, this.alpha);
                if (this.isValid(result)) {
                    result = result / product;
                } else {
                    result = MissingValue.getMissing();
                }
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
    public double get2ndDerivativeValue(final double mu) {
        double result = MissingValue.getMissing();
        if (mu > 0.0 && mu < 1.0) {

            double ratio = mu / (1.0 - mu);

            double product = mu * (1.0 - mu);

            if (this.alpha == 0.0) {
                double powMinus2 = Power.pow(product, -2.0);
                if (this.isValid(powMinus2)) {
                    // Logit second derivative (2mu - 1)/(mu(1 - mu))²; mu = 0.8 gives 0.6/0.0256 ≈
                    // 23.44.
                    result = (2.0 * mu - 1.0) * powMinus2;
                }
            } else {
                result = Power.pow(ratio, this.alpha);

                if (this.isValid(result)) {
                    result = result / product;
                    // Multiplies the first derivative by (alpha - 1)/mu + (alpha + 1)/(1 - mu); at
                    // mu = 0.8 and alpha = 2 that is 100·(1.25 + 15) = 1625.
                    result *= (this.alpha - 1.0) / mu + (this.alpha + 1.0)
                            / (1.0 - mu);
                } else {
                    result = MissingValue.getMissing();
                }
            }
        }

        return result;
    }

    /**
     * True only strictly between -MAX_VALUE and MAX_VALUE, so infinities fail, and NaN fails
     * because every comparison with it is false.
     */
    private boolean isValid(final double x) {
        return x < Double.MAX_VALUE && x > -Double.MAX_VALUE;
    }
}
