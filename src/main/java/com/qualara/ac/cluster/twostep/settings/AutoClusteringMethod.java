package com.qualara.ac.cluster.twostep.settings;

/**
 * How the automatic clustering picks the number of clusters: by the information criterion, by the
 * distance jump, or by the largest or the smallest of the two. The parameter values are the
 * constant names (see ParamTags).
 */
public enum AutoClusteringMethod {
    CRITERION, DISTANCEJUMP, MAXIMUM, MINIMUM;

    /**
     * The constant whose name is the given value, ignoring case; null for an unknown value.
     */
    public static AutoClusteringMethod fromString(String value) {
        if (value != null) {
            for (AutoClusteringMethod item : values()) {
                if (item.name().equalsIgnoreCase(value.trim())) {
                    return item;
                }
            }
        }
        return null;
    }
}
