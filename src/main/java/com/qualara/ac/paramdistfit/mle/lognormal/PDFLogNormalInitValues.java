package com.qualara.ac.paramdistfit.mle.lognormal;

import com.qualara.ac.paramdistfit.mle.PDFInitValues;

/**
 * Lognormal start values, the mean and deviation of the log times; without censoring these are
 * the estimates themselves, which the sums here give.
 */
public class PDFLogNormalInitValues extends PDFInitValues {

    @Override
    public boolean computeInitValues() {
        if (!hasSpread()) {
            return false;
        }
        initValues = new double[] { meanLogTime(), sdLogTime() };
        return true;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public double getTotalWeight() {
        return totalWeight;
    }

    public double getTotalLogTime() {
        return totalLogTime;
    }

    public double getTotalSumSquaresLogT() {
        return totalSumSquaresLogT;
    }

    public boolean isHasCensored() {
        return hasCensored;
    }
}
