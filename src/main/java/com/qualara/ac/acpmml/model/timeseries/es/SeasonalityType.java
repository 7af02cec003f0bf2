package com.qualara.ac.acpmml.model.timeseries.es;

/**
 * The type of a PMML Seasonality_ExpoSmooth element.
 */
public enum SeasonalityType {
    Additive("additive"), Multiplicative("multiplicative"), Unknown("unknown");

    private final String pmmlName;

    private SeasonalityType(String pmmlName) {
        this.pmmlName = pmmlName;
    }

    @Override
    public String toString() {
        return pmmlName;
    }

    /**
     * @param value the type attribute, e.g. "multiplicative"
     * @return the type, Unknown for null or another value
     */
    public static SeasonalityType fromString(String value) {
        if (value != null) {
            for (SeasonalityType t : values()) {
                if (t.pmmlName.equalsIgnoreCase(value)) {
                    return t;
                }
            }
        }
        return Unknown;
    }
}
