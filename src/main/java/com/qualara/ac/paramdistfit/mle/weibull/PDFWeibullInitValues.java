package com.qualara.ac.paramdistfit.mle.weibull;

import com.qualara.ac.paramdistfit.mle.PDFInitValues;

/**
 * Weibull start values from the moments of the log times, those of a smallest extreme value
 * distribution: sigma = sd pi / sqrt(6), mu = mean + 0.5772 sigma; scale e^mu, shape 1/sigma.
 */
public class PDFWeibullInitValues extends PDFInitValues {

    @Override
    public boolean computeInitValues() {
        if (!hasSpread()) {
            return false;
        }
        double sigma = sdLogTime() * Math.sqrt(6) / Math.PI;
        double mu = meanLogTime() + 0.5772156649 * sigma;
        initValues = new double[] { Math.exp(mu), 1 / sigma };
        return true;
    }
}
