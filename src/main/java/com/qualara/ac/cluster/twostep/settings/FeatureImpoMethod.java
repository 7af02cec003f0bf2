package com.qualara.ac.cluster.twostep.settings;

/**
 * How the importance of a field to the model is measured: by the information criterion or by the
 * effect size. The parameter values are the constant names (see ParamTags).
 */
public enum FeatureImpoMethod {
    CRITERION, EFFECTSIZE;

    /**
     * The constant whose name is the given value, ignoring case; null for an unknown value.
     */
    public static FeatureImpoMethod fromString(String value) {
        if (value != null) {
            for (FeatureImpoMethod item : values()) {
                if (item.name().equalsIgnoreCase(value.trim())) {
                    return item;
                }
            }
        }
        return null;
    }
}
