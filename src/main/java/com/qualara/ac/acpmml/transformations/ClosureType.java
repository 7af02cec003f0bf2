package com.qualara.ac.acpmml.transformations;

/**
 * The closure attribute of a PMML Interval: which margins belong to the interval.
 */
public enum ClosureType {
    OPEN_CLOSED, OPEN_OPEN, CLOSED_OPEN, CLOSED_CLOSED, UNKNOWN;

    /**
     * Maps the PMML attribute value to a closure type.
     * 
     * @param value "openClosed", "openOpen", "closedOpen" or "closedClosed"
     * @return the closure type, UNKNOWN for null or an unrecognized value
     */
    public static ClosureType fromString(String value) {
        if ("openClosed".equals(value)) {
            return OPEN_CLOSED;
        }
        if ("openOpen".equals(value)) {
            return OPEN_OPEN;
        }
        if ("closedOpen".equals(value)) {
            return CLOSED_OPEN;
        }
        if ("closedClosed".equals(value)) {
            return CLOSED_CLOSED;
        }
        return UNKNOWN;
    }
}
