package com.qualara.ac.acpmml.model.svm;

/**
 * The classificationMethod of a PMML SupportVectorMachineModel.
 */
public enum SVMClassificationMethod {
    OneAgainstAll, OneAgainstOne;

    /**
     * @param value the attribute value; OneAgainstOne, the default, for null or another value
     */
    public static SVMClassificationMethod fromString(String value) {
        return "OneAgainstAll".equals(value) ? OneAgainstAll : OneAgainstOne;
    }
}
