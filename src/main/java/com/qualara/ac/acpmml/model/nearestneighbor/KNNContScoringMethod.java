package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * How the prediction of a continuous target is computed from the neighbors'
 * (continuousScoringMethod): their median, their average (mean) or their distance-weighted
 * average.
 */
public enum KNNContScoringMethod {
    median, average, mean, weightedAverage, unknown;

    /**
     * @param value the method name, e.g. "average"
     * @return the method, or unknown for null or an unrecognized name
     */
    public static KNNContScoringMethod fromString(String value) {
        if (value != null) {
            for (KNNContScoringMethod m : values()) {
                if (m != unknown && m.name().equalsIgnoreCase(value.trim())) {
                    return m;
                }
            }
        }
        return unknown;
    }
}
