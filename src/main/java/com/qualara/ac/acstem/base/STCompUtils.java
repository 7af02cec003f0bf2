package com.qualara.ac.acstem.base;

/**
 * Computations on design rows given sparsely: values[k] belongs to the parameter indices[k].
 */
public class STCompUtils {

    private STCompUtils() {
    }

    /**
     * @return the prediction: the sum of values[k] * beta[indices[k]]
     */
    public static double predictTarget(int[] indices, double[] values, double[] beta) {
        double sum = 0;
        for (int k = 0; k < indices.length; k++) {
            if (indices[k] >= 0) {
                sum += values[k] * beta[indices[k]];
            }
        }
        return sum;
    }

    /**
     * @return the residual y minus the prediction
     */
    public static double computeResid(double y, int[] indices, double[] values, double[] beta) {
        return y - predictTarget(indices, values, beta);
    }
}
