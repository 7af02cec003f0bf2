package com.qualara.ac.paramdistfit.mle;

/**
 * Start values (mu, sigma, lambda) of the generalized gamma fit of the goodness-of-fit test: from
 * a fitted Weibull (scale, shape), the Weibull itself (mu = ln scale, sigma = 1/shape, lambda = 1);
 * otherwise near a lognormal, from the mean and deviation of the log times (lambda = 0.2).
 */
public class GeneralizedGammaInitValues extends PDFInitValues {

    private final double[] weibullParams;

    public GeneralizedGammaInitValues() {
        this.weibullParams = null;
    }

    public GeneralizedGammaInitValues(double[] weibullParams) {
        this.weibullParams = weibullParams;
    }

    @Override
    public boolean computeInitValues() {
        if (weibullParams != null && weibullParams.length == 2 && weibullParams[0] > 0 && weibullParams[1] > 0) {
            initValues = new double[] { Math.log(weibullParams[0]), 1 / weibullParams[1], 1.0 };
            return true;
        }
        if (!hasSpread()) {
            return false;
        }
        initValues = new double[] { meanLogTime(), sdLogTime(), 0.2 };
        return true;
    }
}
