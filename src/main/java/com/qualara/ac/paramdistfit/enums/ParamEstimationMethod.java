package com.qualara.ac.paramdistfit.enums;

/**
 * How the parameters are estimated: maximum likelihood, or median rank regression.
 */
public enum ParamEstimationMethod {
    MLE,
    MRR;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static ParamEstimationMethod fromString(String name) {
        for (ParamEstimationMethod value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
