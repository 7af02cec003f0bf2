package com.qualara.ac.acpmml.model.svm;

import java.util.List;

/**
 * A kernel function K(x, y) of a support vector machine, on sparse vectors (index lists sorted
 * ascending, with their values) or on dense vectors of equal length.
 */
public interface SVMKernelFun {

    double evaluate(List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2,
            List<Double> vectValues2);

    double evaluate(List<Double> vectValues1, List<Double> vectValues2);
}
