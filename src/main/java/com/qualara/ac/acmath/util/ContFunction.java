package com.qualara.ac.acmath.util;

/**
 * A continuous real function of one real argument, as integrated by {@link NumIntegration},
 * {@link NumIntegrationInfBound} and {@link NumIntegrationY}.
 */
public interface ContFunction {

    /**
     * @return the function value at funArg
     */
    double eval(double funArg);
}
