package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * How the prediction of a categorical target is computed from the neighbors'
 * (categoricalScoringMethod): the most frequent category, or the one with the largest sum of
 * inverse distances.
 */
public enum KNNCatScoringMethod {
    majorityVote, weightedMajorityVote, unknown;

    /**
     * @param value the method name, e.g. "majorityVote"
     * @return the method, or unknown for null or an unrecognized name
     */
    public static KNNCatScoringMethod fromString(String value) {
        if (value != null) {
            for (KNNCatScoringMethod m : values()) {
                if (m != unknown && m.name().equals(value.trim())) {
                    return m;
                }
            }
        }
        return unknown;
    }
}
