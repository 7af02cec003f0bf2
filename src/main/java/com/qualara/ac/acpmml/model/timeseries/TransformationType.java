package com.qualara.ac.acpmml.model.timeseries;

/**
 * The transformation a time series model was fitted on (PMML transformation attribute): none,
 * the natural logarithm or the square root of the series.
 */
public enum TransformationType {
    NONE("none"), LOGARITHMIC("logarithmic"), SQUARE_ROOT("squareroot");

    private final String pmmlName;

    private TransformationType(String pmmlName) {
        this.pmmlName = pmmlName;
    }

    @Override
    public String toString() {
        return pmmlName;
    }

    /**
     * @param value the attribute value, e.g. "squareroot"
     * @return the transformation, NONE for null or another value
     */
    public static TransformationType fromString(String value) {
        if (value != null) {
            for (TransformationType t : values()) {
                if (t.pmmlName.equalsIgnoreCase(value)) {
                    return t;
                }
            }
        }
        return NONE;
    }
}
