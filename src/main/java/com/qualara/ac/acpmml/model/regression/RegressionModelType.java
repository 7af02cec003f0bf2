package com.qualara.ac.acpmml.model.regression;

/**
 * The modelType attribute of a PMML RegressionModel: the regression technique that built it.
 */
public enum RegressionModelType {
    linearRegression, stepwisePolynomialRegression, logisticRegression, unknown;

    /**
     * @param value the attribute value, e.g. "linearRegression"
     * @return the model type, or unknown for null or an unrecognized value
     */
    public static RegressionModelType fromString(String value) {
        if (value != null) {
            for (RegressionModelType t : values()) {
                if (t != unknown && t.name().equals(value.trim())) {
                    return t;
                }
            }
        }
        return unknown;
    }
}
