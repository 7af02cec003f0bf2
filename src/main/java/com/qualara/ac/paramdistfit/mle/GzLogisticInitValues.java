package com.qualara.ac.paramdistfit.mle;

/**
 * Start values (mu, sigma, lambda) of the generalized log-logistic fit of the goodness-of-fit
 * test: the fitted log-logistic's location and scale with lambda = 1, which is the log-logistic
 * itself; without a fit, from the moments of the log times.
 */
public class GzLogisticInitValues extends PDFInitValues {

    private final double[] muSigma;

    public GzLogisticInitValues() {
        this.muSigma = null;
    }

    public GzLogisticInitValues(double[] muSigma) {
        this.muSigma = muSigma;
    }

    @Override
    public boolean computeInitValues() {
        if (muSigma != null && muSigma.length == 2 && muSigma[1] > 0) {
            initValues = new double[] { muSigma[0], muSigma[1], 1.0 };
            return true;
        }
        if (!hasSpread()) {
            return false;
        }
        initValues = new double[] { meanLogTime(), sdLogTime() * Math.sqrt(3) / Math.PI, 1.0 };
        return true;
    }
}
