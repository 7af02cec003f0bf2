package com.qualara.ac.cluster.twostep.model;

/**
 * Why an input field was left out of the model; reported per field in the stat XML.
 */
public enum FilteringReasons {
    MISSING_VALUES,
    CONSTANT_FIELD,
    MORE_CATEGORIES_TO_EXCLUDE,
    INVALID_MEASUREMENT_LEVEL,
    ADAPTIVE_FEATURE_SELECTION,
    ANALYSIS_WEIGHT_FIELD,
    FREQUENCY_WEIGHT_FIELD,
    RECROD_ID_FIELD,
    COEFFICIENT_VARIATION,
    ONE_CATEGORY_WITH_LARGE_PERCENTAGE
}
