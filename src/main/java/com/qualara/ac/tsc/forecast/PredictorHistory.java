package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ArrayUtils;

/**
 * The predictor history.
 */
@FromCppClass("PredictorHistory")
public class PredictorHistory {
    /**
     * Every array field starts as ArrayUtils.ZERO_DOUBLE_ARRAY rather than null.
     */
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
    /** Recent actual predictor values */
    public double[] m_X = ArrayUtils.ZERO_DOUBLE_ARRAY;
    /** Transfer function input values */
    public double[] m_tfInput = ArrayUtils.ZERO_DOUBLE_ARRAY;
    /** Output of TF numerator filter */
    public double[] m_omaV = ArrayUtils.ZERO_DOUBLE_ARRAY;
    /** Output of TF ndelay filter */
    public double[] m_deltaV = ArrayUtils.ZERO_DOUBLE_ARRAY;
    /** Transfer function difference coeffs */
    public double[] m_diffCoffs = ArrayUtils.ZERO_DOUBLE_ARRAY;
}
