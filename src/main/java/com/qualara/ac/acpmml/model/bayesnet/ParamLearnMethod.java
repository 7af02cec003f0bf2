package com.qualara.ac.acpmml.model.bayesnet;

/**
 * How the conditional probability tables of a Bayesian network model were estimated: by maximum
 * likelihood, or with the Bayes adjustment for small cell counts.
 */
public enum ParamLearnMethod {
    maximumLikelihood, bayesAdjustment, unknown;

    /**
     * @param value the method name, e.g. "maximumLikelihood"
     * @return the method, or unknown for null or an unrecognized value
     */
    public static ParamLearnMethod fromString(String value) {
        if (value != null) {
            for (ParamLearnMethod m : values()) {
                if (m != unknown && m.name().equalsIgnoreCase(value.trim())) {
                    return m;
                }
            }
        }
        return unknown;
    }
}
