package com.qualara.ac.paramdistfit.mle.exponential;

import com.qualara.ac.paramdistfit.mle.PDFInitValues;

/**
 * The exponential start value: the total time over the weight of the failures (over all
 * records when none failed), the scale's estimate for right-censored data.
 */
public class PDFExponentialInitValues extends PDFInitValues {

    @Override
    public boolean computeInitValues() {
        if (!(totalTime > 0)) {
            return false;
        }
        initValues = new double[] { totalTime / (failureWeight > 0 ? failureWeight : totalWeight) };
        return true;
    }
}
