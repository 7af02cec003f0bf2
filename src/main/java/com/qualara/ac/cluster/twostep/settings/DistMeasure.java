package com.qualara.ac.cluster.twostep.settings;

/**
 * Distance measure between cluster features: log-likelihood (continuous and categorical fields)
 * or Euclidean (continuous fields only). The parameter values are the constant names (see
 * ParamTags).
 */
public enum DistMeasure {
    LOGLIKELIHOOD, EUCLIDEAN;

    /**
     * The constant whose name is the given value, ignoring case; null for an unknown value.
     */
    public static DistMeasure fromString(String value) {
        if (value != null) {
            for (DistMeasure item : values()) {
                if (item.name().equalsIgnoreCase(value.trim())) {
                    return item;
                }
            }
        }
        return null;
    }
}
