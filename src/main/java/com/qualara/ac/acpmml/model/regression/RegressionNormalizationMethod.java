package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;

/**
 * The normalizationMethod attribute of a PMML RegressionModel.
 */
public enum RegressionNormalizationMethod {
    none, simplemax, softmax, logit, probit, cloglog, exp, loglog, cauchit, unknow;

    /**
     * @param value the attribute value, e.g. "softmax"
     * @return the method, or unknow for null or an unrecognized value
     */
    public static RegressionNormalizationMethod fromString(String value) {
        if (value != null) {
            for (RegressionNormalizationMethod m : values()) {
                if (m != unknow && m.name().equals(value.trim())) {
                    return m;
                }
            }
        }
        return unknow;
    }

    /**
     * Creates the normalization that turns table values into category probabilities.
     * 
     * @param method the normalization method
     * @param target the target (not needed by the current methods, kept for their choice)
     * @return the normalization; the identity (none) for exp and unknow
     */
    public static RegressionNormalization getNormalizationFromName(RegressionNormalizationMethod method, Variable target) {
        switch (method) {
            case softmax:
                return new SoftmaxNormalization();
            case simplemax:
                return new SimplemaxNormalization();
            case logit:
                return new LogitNormalization();
            case probit:
                return new ProbitNormalization();
            case cloglog:
                return new CloglogNormalization();
            case loglog:
                return new LoglogNormalization();
            case cauchit:
                return new CauchitNormalization();
            default:
                return new NoneNormalization();
        }
    }
}
