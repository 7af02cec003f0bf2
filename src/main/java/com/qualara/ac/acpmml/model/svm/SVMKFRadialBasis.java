/*
 * Radial basis kernel evaluation: the sparse overload merges two ascending index lists in one
 * pass, the dense one pairs positions directly, and both return exp(-gamma * sum of squared
 * differences).
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.List;

/**
 * The radial basis kernel K(x, y) = exp(-gamma * ||x - y||^2). On sparse vectors an index absent
 * from one vector counts as 0 there.
 */
public class SVMKFRadialBasis extends SVMKernelFunImpl {

    private static final long serialVersionUID = 1L;

    private final double gamma;

    public SVMKFRadialBasis(double gamma) {
        this.gamma = gamma;
    }

    @Override
    public double evaluate(List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2,
            List<Double> vectValues2) {
        double sum = 0;
        int i = 0;
        int j = 0;
        // An index in only one list adds its value squared, and a shared index adds the squared
        // difference; e.g. indices {1,3} with values {2,1} against index {3} with value {4} give 4
        // + 9 = 13.
        while (i < vectIndex1.size() || j < vectIndex2.size()) {
            if (j >= vectIndex2.size() || (i < vectIndex1.size() && vectIndex1.get(i) < vectIndex2.get(j))) {
                sum += vectValues1.get(i) * vectValues1.get(i);
                i++;
            } else if (i >= vectIndex1.size() || vectIndex2.get(j) < vectIndex1.get(i)) {
                sum += vectValues2.get(j) * vectValues2.get(j);
                j++;
            } else {
                double d = vectValues1.get(i) - vectValues2.get(j);
                sum += d * d;
                i++;
                j++;
            }
        }
        return Math.exp(-gamma * sum);
    }

    @Override
    public double evaluate(List<Double> vectValues1, List<Double> vectValues2) {
        double sum = 0;
        // Pairing stops at the shorter list, so trailing entries of a longer vector add nothing to
        // the sum.
        for (int i = 0; i < vectValues1.size() && i < vectValues2.size(); i++) {
            double d = vectValues1.get(i) - vectValues2.get(i);
            sum += d * d;
        }
        return Math.exp(-gamma * sum);
    }
}
