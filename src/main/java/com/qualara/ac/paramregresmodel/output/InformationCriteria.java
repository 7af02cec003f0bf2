package com.qualara.ac.paramregresmodel.output;

/**
 * Information criteria of a fitted model from its log-likelihood LL, the total weight W of the
 * records and the number k of estimated parameters: AIC = -2 LL + 2k, AICC = AIC + 2k(k + 1) /
 * (W - k - 1) (NaN when W - k - 1 is not positive), BIC = -2 LL + k log W.
 */
public class InformationCriteria {

    private final double logLikelihood;
    private final double totalWeight;
    private final int nParams;

    public InformationCriteria(double logLikelihood, double totalWeight, int nParams) {
        this.logLikelihood = logLikelihood;
        this.totalWeight = totalWeight;
        this.nParams = nParams;
    }

    public double getAICValue() {
        return -2 * logLikelihood + 2.0 * nParams;
    }

    public double getAICCValue() {
        double denominator = totalWeight - nParams - 1;
        if (denominator <= 0) {
            return Double.NaN;
        }
        return getAICValue() + 2.0 * nParams * (nParams + 1) / denominator;
    }

    public double getBICValue() {
        return -2 * logLikelihood + nParams * Math.log(totalWeight);
    }
}
