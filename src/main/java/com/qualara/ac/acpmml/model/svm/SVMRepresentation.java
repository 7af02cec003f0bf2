package com.qualara.ac.acpmml.model.svm;

/**
 * The svmRepresentation of a PMML SupportVectorMachineModel: machines given by support vectors,
 * or (linear kernel only) by coefficients over the vector fields.
 */
public enum SVMRepresentation {
    SupportVectors, Coefficients;

    /**
     * @param value the attribute value; SupportVectors, the default, for null or another value
     */
    public static SVMRepresentation fromString(String value) {
        return "Coefficients".equals(value) ? Coefficients : SupportVectors;
    }
}
