package com.qualara.ac.paramdistfit.mle.loglogistic;

import com.qualara.ac.paramdistfit.mle.PDFInitValues;

/**
 * Log-logistic start values from the moments of the log times, those of a logistic distribution:
 * mu the mean, sigma = sd sqrt(3) / pi.
 */
public class PDFLogLogisticInitValues extends PDFInitValues {

    @Override
    public boolean computeInitValues() {
        if (!hasSpread()) {
            return false;
        }
        initValues = new double[] { meanLogTime(), sdLogTime() * Math.sqrt(3) / Math.PI };
        return true;
    }
}
