package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;

/**
 * Identity link function class.
 * 
 * <pre>
 * link(mu): 
 *      mu
 * 
 * derivative1Link(mu): 
 *      1.0  for any mu
 * 
 * derivative2Link(mu): 
 *      0.0  for any mu
 * 
 * inverse(eta): 
 *      eta
 * </pre>
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::MCLinkIdentity")
public class LinkIdentity implements LinkFunction {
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
        // There are no domain checks: the link and its inverse return every value unchanged, NaN
        // and infinities included.
        return mu;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.qualara.ac.acregres.linkfunctions.LinkFunction#getInverseValue(double )
     */
    @Override
    public double getInverseValue(double eta) {
        return eta;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acregres.linkfunctions.LinkFunction#
     * get1stDerivativeValue(double)
     */
    @Override
    public double get1stDerivativeValue(double mu) {
        // The derivatives are constants, so mu is ignored.
        return 1.0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acregres.linkfunctions.LinkFunction#
     * get2ndDerivativeValue(double)
     */
    @Override
    public double get2ndDerivativeValue(double mu) {
        return 0.0;
    }
}
