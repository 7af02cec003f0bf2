package com.qualara.ac.acpmml.common;

/**
 * The feature attribute of a PMML OutputField (or of a ResultField of an embedded model): which
 * score result the field carries.
 */
public enum ResultFeature {
    predictedValue, predictedDisplayValue, transformedValue, decision, probability, affinity, residual,
    standardError, standardDeviation, clusterId, clusterAffinity, entityId, entityAffinity, warning,
    ruleValue, reasonCode, antecedent, consequent, rule, ruleId, confidence, support, lift, leverage,
    recordId, unknown;

    /**
     * Maps the PMML attribute value to a feature.
     * 
     * @param value the feature attribute, e.g. "probability"
     * @return the feature, or unknown for null or an unrecognized value
     */
    public static ResultFeature fromString(String value) {
        if (value != null) {
            for (ResultFeature f : values()) {
                if (f != unknown && f.name().equals(value)) {
                    return f;
                }
            }
        }
        return unknown;
    }
}
