package com.qualara.ac.acpmml.model.tree;

/**
 * The missingValueStrategy of a PMML TreeModel: what to do when the predicates of a node cannot
 * be decided because of a missing value.
 */
public enum MissingValueStrategy {
    lastPrediction, nullPrediction, defaultChild, weightedConfidence, aggregateNodes, none, unknown;

    /**
     * @param value the attribute value, e.g. "defaultChild"
     * @return the strategy, or unknown for null or an unrecognized value
     */
    public static MissingValueStrategy fromString(String value) {
        if (value != null) {
            for (MissingValueStrategy s : values()) {
                if (s != unknown && s.name().equals(value)) {
                    return s;
                }
            }
        }
        return unknown;
    }
}
