package com.qualara.ac.acpmml.common.predicate;

/**
 * The booleanOperator of a PMML CompoundPredicate.
 */
public enum CompoundBooleanOperator {
    or, and, xor, surrogate, unknown;

    /**
     * Maps the PMML attribute value to an operator.
     * 
     * @param value the attribute value, e.g. "and"
     * @return the operator, or unknown for null or an unrecognized value
     */
    public static CompoundBooleanOperator fromString(String value) {
        if (value != null) {
            for (CompoundBooleanOperator op : values()) {
                if (op != unknown && op.name().equals(value)) {
                    return op;
                }
            }
        }
        return unknown;
    }
}
