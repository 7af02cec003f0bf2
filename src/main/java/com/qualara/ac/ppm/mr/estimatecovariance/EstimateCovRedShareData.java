package com.qualara.ac.ppm.mr.estimatecovariance;

import com.qualara.ac.stp.mr.fitmodelcheckgoodness.FitModelCheckRedShareData;

/**
 * Shared data for EstimateCovReduceResult, whose init reads the alpha array and then the
 * location count: STP's FitModelCheckRedShareData.
 */
public class EstimateCovRedShareData extends FitModelCheckRedShareData {

    private static final long serialVersionUID = 1577891358381476884L;

    public EstimateCovRedShareData() {
    }

    public EstimateCovRedShareData(double[] alphaArr) {
        super(alphaArr);
    }
}
