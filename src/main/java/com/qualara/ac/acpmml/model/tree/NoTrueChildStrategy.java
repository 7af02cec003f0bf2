package com.qualara.ac.acpmml.model.tree;

/**
 * The noTrueChildStrategy of a PMML TreeModel: what to do when no child predicate is true.
 */
public enum NoTrueChildStrategy {
    returnNullPrediction, returnLastPrediction, unknown;

    /**
     * @param value "returnNullPrediction" or "returnLastPrediction"
     * @return the strategy, or unknown for null or an unrecognized value
     */
    public static NoTrueChildStrategy fromString(String value) {
        if ("returnNullPrediction".equals(value)) {
            return returnNullPrediction;
        }
        if ("returnLastPrediction".equals(value)) {
            return returnLastPrediction;
        }
        return unknown;
    }
}
