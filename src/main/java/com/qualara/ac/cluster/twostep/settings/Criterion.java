package com.qualara.ac.cluster.twostep.settings;

/**
 * Information criterion used to judge a number of clusters. The parameter values are the constant
 * names (see ParamTags).
 */
public enum Criterion {
    BIC, AIC;

    /**
     * The constant whose name is the given value, ignoring case; null for an unknown value.
     */
    public static Criterion fromString(String value) {
        if (value != null) {
            for (Criterion item : values()) {
                if (item.name().equalsIgnoreCase(value.trim())) {
                    return item;
                }
            }
        }
        return null;
    }
}
