package com.qualara.ac.acpmml.model.timeseries.es;

/**
 * The trend of a PMML Trend_ExpoSmooth element.
 */
public enum TrendType {
    Additive("additive"), DampedAdditive("damped_additive"), Multiplicative("multiplicative"), DampedMultiplicative(
            "damped_multiplicative"), PolynomialExponential("polynomial_exponential"), Unknown("unknown");

    private final String pmmlName;

    private TrendType(String pmmlName) {
        this.pmmlName = pmmlName;
    }

    @Override
    public String toString() {
        return pmmlName;
    }

    /**
     * @param value the trend attribute, e.g. "damped_additive" (the constant names are accepted
     *            too)
     * @return the trend, Additive for null (the PMML default), Unknown for another value
     */
    public static TrendType fromString(String value) {
        if (value == null) {
            return Additive;
        }
        for (TrendType t : values()) {
            if (t.pmmlName.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
                return t;
            }
        }
        return Unknown;
    }
}
