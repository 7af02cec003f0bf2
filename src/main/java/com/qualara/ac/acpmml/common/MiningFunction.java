package com.qualara.ac.acpmml.common;

/**
 * The functionName attribute of a PMML model element.
 */
public enum MiningFunction {
    associationRules, sequences, classification, regression, clustering, timeSeries, mixed, unknown;

    /**
     * Maps the PMML attribute value to a mining function.
     * 
     * @param value the functionName attribute, e.g. "classification"
     * @return the mining function, or unknown for null or an unrecognized value
     */
    public static MiningFunction fromString(String value) {
        if (value != null) {
            for (MiningFunction f : values()) {
                if (f != unknown && f.name().equals(value)) {
                    return f;
                }
            }
        }
        return unknown;
    }
}
