package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.FromCppClass;

/**
 * Interface class for link functions.
 * 
 **/
@FromCppClass("MCMATH_NAMESPACE::IMCLinkFunc")
public interface LinkFunction {
    /**
     * This method computes a GLM link function for a double parameter.
     * 
     * @param mu
     *            a double parameter.
     * @return computed GLM link function.
     */
    double compute(double mu);

    /**
     * This method computes the inverse of GLM link function for a double parameter.
     * 
     * @param eta
     *            a double parameter.
     * @return computed inverse of GLM link function.
     */
    double getInverseValue(double eta);

    /**
     * This method computes the first derivative of GLM link function for a
     * double parameter.
     * 
     * @param mu
     *            a double parameter.
     * @return computed first derivative of GLM link function.
     */
    double get1stDerivativeValue(double mu);

    /**
     * This method computes second derivative of GLM link function for a double
     * parameter.
     *
     * @param mu a double parameter.
     * @return computed second derivative of GLM link function.
     */
    double get2ndDerivativeValue(double mu);
}
