/*
 * Defines the string keys that name the three score settings, so the supported-parameter
 * definitions and lookups share one spelling.
 */
package com.qualara.ac.ppmscore.settings;

public class PPMScoreParamNames {
    public static final String FIRST_SORTING_TIMEINDEX = "firstSortingTimeIndex";
    public static final String FUTURE_TIMESTEPS = "futureTimeSteps";
    public static final String CONFIDENCE_LEVEL = "confidenceLevel";

    public String copyright() {
        return "Copyright Example Software Ltd. 2011";
    }
}
