package com.qualara.ac.cluster.twostep.settings;

/**
 * Form of the cluster labels written to the model: a prefixed string such as cluster-1, or the
 * plain number. The parameter values are the constant names (see ParamTags).
 */
public enum ClusterLabel {
    STRING, NUMBER;

    /**
     * The constant whose name is the given value, ignoring case; null for an unknown value.
     */
    public static ClusterLabel fromString(String value) {
        if (value != null) {
            for (ClusterLabel item : values()) {
                if (item.name().equalsIgnoreCase(value.trim())) {
                    return item;
                }
            }
        }
        return null;
    }
}
