package com.qualara.ac.acpmml.common.predicate;

/**
 * The operator of a PMML SimplePredicate.
 */
public enum SimplePredicateOperator {
    equal, notEqual, lessThan, lessOrEqual, greaterThan, greaterOrEqual, isMissing, isNotMissing, unknown;

    /**
     * Maps the PMML attribute value to an operator.
     * 
     * @param value the attribute value, e.g. "lessOrEqual"
     * @return the operator, or unknown for null or an unrecognized value
     */
    public static SimplePredicateOperator fromString(String value) {
        if (value != null) {
            for (SimplePredicateOperator op : values()) {
                if (op != unknown && op.name().equals(value)) {
                    return op;
                }
            }
        }
        return unknown;
    }
}
