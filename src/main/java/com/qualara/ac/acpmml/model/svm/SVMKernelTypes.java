package com.qualara.ac.acpmml.model.svm;

/**
 * The kernel element of a PMML SupportVectorMachineModel.
 */
public enum SVMKernelTypes {
    LinearKernelType, PolynomialKernelType, RadialBasisKernelType, SigmoidKernelType, unknown;

    /**
     * @param value the element name, e.g. "RadialBasisKernelType"
     * @return the kernel type, or unknown for another name
     */
    public static SVMKernelTypes fromString(String value) {
        if (value != null) {
            for (SVMKernelTypes t : values()) {
                if (t != unknown && t.name().equals(value)) {
                    return t;
                }
            }
        }
        return unknown;
    }
}
