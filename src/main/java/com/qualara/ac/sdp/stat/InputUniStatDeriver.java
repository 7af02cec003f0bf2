package com.qualara.ac.sdp.stat;

import com.qualara.ac.sdp.stat.uni.DataQualityResults;

/**
 * Bivariate statistics that can give back the univariate statistics of their input field over the
 * records where the pair is valid, and the data quality of the pair.
 */
public interface InputUniStatDeriver {

    /**
     * The statistics of the input field (a VarianceStat for a continuous input, a CatUniStat for a
     * categorical one).
     */
    UniStat deriveUniStat();

    /**
     * Valid weight, total weight and the variance of the input (missing for a categorical input).
     */
    DataQualityResults getDataQualityInfo();
}
