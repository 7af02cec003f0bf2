/*
 * Linear kernel evaluation: both overloads, sparse index and value lists or dense value lists,
 * return the inherited vectorDotProduct result unchanged, with no parameters or state of their
 * own.
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.List;

/**
 * The linear kernel K(x, y) = x . y.
 */
public class SVMKFLinear extends SVMKernelFunImpl {

    private static final long serialVersionUID = 1L;

    @Override
    public double evaluate(List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2,
            List<Double> vectValues2) {
        return vectorDotProduct(vectIndex1, vectValues1, vectIndex2, vectValues2);
    }

    @Override
    public double evaluate(List<Double> vectValues1, List<Double> vectValues2) {
        return vectorDotProduct(vectValues1, vectValues2);
    }
}
