package com.qualara.ac.descriptives.settings;

/**
 * Allowed values of the descriptives string parameters.
 */
public final class DEParamConstants {

    private DEParamConstants() {
    }

    /**
     * "exportParameters": no parameters, all of them, or all but the time interval detection
     * ones ("CA", see ParamFilterFactory).
     */
    public static final String[] ExportParametersLevels = new String[] { "none", "all", "CA" };

    /**
     * "customPercentilesAccuracy" and "computeDistSummaryForNumeric": no order statistics,
     * approximate ones (one data pass) or exact ones (further passes).
     */
    public static final String[] Ord_AccuracyLevels = new String[] { "none", "approximate", "exact" };
}
