package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * The compare function of a nearest neighbor input: absDiff |x - y|, gaussSim, delta (0 for equal
 * values, else 1), equal (1 for equal values, else 0).
 */
public enum KNNCompareFunctionType {
    absDiff, gaussSim, delta, equal, table, unknown;

    /**
     * @param value the function name, e.g. "absDiff"
     * @return the function, or unknown for null or an unrecognized name
     */
    public static KNNCompareFunctionType fromString(String value) {
        if (value != null) {
            for (KNNCompareFunctionType t : values()) {
                if (t != unknown && t.name().equals(value.trim())) {
                    return t;
                }
            }
        }
        return unknown;
    }
}
