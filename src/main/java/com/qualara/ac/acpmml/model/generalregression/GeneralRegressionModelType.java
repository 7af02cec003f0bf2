package com.qualara.ac.acpmml.model.generalregression;

/**
 * The modelType attribute of a PMML GeneralRegressionModel.
 */
public enum GeneralRegressionModelType {
    regression, generalLinear, multinomialLogistic, ordinalMultinomial, generalizedLinear, CoxRegression;

    /**
     * Maps the attribute value to a model type. A linear regression ("regression") is scored as
     * the general linear model it is.
     * 
     * @param value the modelType attribute
     * @return the model type, or null for null or an unrecognized value
     */
    public static GeneralRegressionModelType fromString(String value) {
        if (value == null) {
            return null;
        }
        if (value.equals(regression.name())) {
            return generalLinear;
        }
        for (GeneralRegressionModelType t : values()) {
            if (t.name().equals(value)) {
                return t;
            }
        }
        return null;
    }
}
