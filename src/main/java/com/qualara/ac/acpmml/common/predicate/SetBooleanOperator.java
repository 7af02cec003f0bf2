package com.qualara.ac.acpmml.common.predicate;

/**
 * The booleanOperator of a PMML SimpleSetPredicate.
 */
public enum SetBooleanOperator {
    isIn, isNotIn, unknown;

    /**
     * Maps the PMML attribute value to an operator.
     * 
     * @param value the attribute value, "isIn" or "isNotIn"
     * @return the operator, or unknown for null or an unrecognized value
     */
    public static SetBooleanOperator fromString(String value) {
        if ("isIn".equals(value)) {
            return isIn;
        }
        if ("isNotIn".equals(value)) {
            return isNotIn;
        }
        return unknown;
    }
}
