/*
 * Cauchit link: compute maps mu in (0, 1) to tan(π(mu - 0.5)) and getInverseValue maps eta back
 * through 0.5 + atan(eta)/π. The derivative methods return cosine-based expressions of mu inside
 * the interval, 0 at exactly 0 or 1, and the missing marker elsewhere; no state is kept between
 * calls.
 */
package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Cumulative Cauchit link function class.
 * 
 * <pre>
 * link(mu):            
 * Math.tan ( PI * (mu-0.5) ),
 * if mu is in range ( 0, 1 ), else MissingValue.getMissing()
 * 
 * inverse(eta):        
 * 0.5 + Math.atan(eta)/ PI
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkCumCauchit")
public class LinkCumCauchit implements LinkFunction {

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
            // mu = 0.75 gives tan(π/4) = 1; the endpoints are excluded because the tangent grows
            // without bound as mu approaches them.
            result = Math.tan(Math.PI * (mu - 0.5));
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
        // No range guard is used since atan accepts any finite eta; eta = 1 returns 0.5 + 0.25 =
        // 0.75.
        double result = 0.5 + Math.atan(eta) / Math.PI;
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
            double temp = Math.cos(Math.PI * (mu - 0.5));
            // At mu = 0.75, cos(π/4)² = 0.5, giving 0.5/π ≈ 0.159; the endpoints are handled by
            // the next branch and return 0.
            result = temp * temp / Math.PI;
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
            double temp = Math.cos(Math.PI * (mu - 0.5));
            // The sine factor sets the sign: at mu = 0.75, sin(1.5π) = -1, so the result is about
            // -0.159.
            result = temp * temp * Math.sin(2.0 * Math.PI * mu)
                    / Math.PI;
        } else if (0.0 == mu || 1.0 == mu) {
            result = 0.0;
        }

        return result;
    }
}
