/*
 * Sigmoid kernel evaluation: both overloads take the inherited vectorDotProduct, scale it by
 * gamma, add coef0 and return the hyperbolic tangent, so every result lies between -1 and 1.
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.List;

/**
 * The sigmoid kernel K(x, y) = tanh(gamma * x . y + coef0).
 */
public class SVMKFSigmoid extends SVMKernelFunImpl {

    private static final long serialVersionUID = 1L;

    private final double gamma;
    private final double coef0;

    public SVMKFSigmoid(double gamma, double coef0) {
        this.gamma = gamma;
        this.coef0 = coef0;
    }

    @Override
    public double evaluate(List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2,
            List<Double> vectValues2) {
        // Example: gamma 0.5, dot product 2 and coef0 -1 give tanh(0) = 0.
        return Math.tanh(gamma * vectorDotProduct(vectIndex1, vectValues1, vectIndex2, vectValues2) + coef0);
    }

    @Override
    public double evaluate(List<Double> vectValues1, List<Double> vectValues2) {
        return Math.tanh(gamma * vectorDotProduct(vectValues1, vectValues2) + coef0);
    }
}
