package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

/**
 * Negative-binomial link function class
 * 
 * <pre>
 * link(mu):         log [ K * mu / (1 + K*mu) ]
 * if mu is in (0,Infinity), else
 * MISSING
 * 
 * inverse(eta):       exp(eta) / (1 - exp(eta)) / K
 * if eta is in the range [-708, +709],
 * 0.0 if eta is less than -708,
 * -1 / K if eta is more than 709,
 * MISSING if the result is negative
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkNegBinomial")
public class LinkNegBinomial implements LinkFunction {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * This is set only by the constructor and scales mu in every formula.
     */
    private double k = 0.0;

    /**
     * Creates a negatvie binomial link function class.
     * 
     * @param dParam
     *            parameter value for negative binomial.
     */
    public LinkNegBinomial( double dParam ) {
        this.k = dParam;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acregres.linkfunctions.LinkFunction#compute(double)
     */
    @Override
    public double compute(double mu) {
        double result = MissingValue.getMissing();
        // Only positive mu is accepted. The second check drops a ratio that is zero or negative,
        // so log never sees it. Example: k = 1 and mu = 1 give log(0.5) = -0.6931.
        if (mu > 0.0) {
            double work = this.k * mu;
            work = work / (1.0 + work);
            if (work > 0.0) {
                result = Math.log(work);
            }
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
        // Above 709, -1/k is negative for positive k, and the final check turns it into the
        // missing value. Below -708 the mean is 0.
        if (eta > 709.0) {
            result = -1.0 / this.k;
        } else if (eta < -708.0) {
            result = 0.0;
        } else {
            double expEta = Math.exp(eta);
            // When exp(eta) equals 1, as it does at eta = 0, the division is skipped and the
            // result stays missing. For positive k, only negative eta gives a non-negative mean.
            // Example: k = 1 and eta = -0.6931 give 0.5 / 0.5 = 1.
            if (expEta != 1.0) {
                result = (expEta / (1.0 - expEta)) / this.k;
            }
        }

        if (!MissingValue.isMissing(result)) {
            if (result < 0.0) {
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
        if (mu > 0.0) {
            // Example: k = 1 and mu = 1 give 1 / 2 = 0.5. The second derivative there is -(1 + 2)
            // / 4 = -0.75.
            result = 1.0 / (mu * (1.0 + this.k * mu));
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
        if (mu > 0.0) {
            double muOnePlusKMu = mu * (1.0 + this.k * mu);
            // A missing Power.pow result leaves the missing value.
            double powMinus2 = Power.pow(muOnePlusKMu, -2.0);
            if (!MissingValue.isMissing(powMinus2)) {
                result = -(1.0 + 2.0 * this.k * mu) * powMinus2;
            }

        }

        return result;
    }
}
