package com.qualara.ac.paramdistfit.enums;

/**
 * The criterion selecting a distribution when several are fitted.
 */
public enum ModelSelectionCriterion {
    AIC,
    BIC;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static ModelSelectionCriterion fromString(String name) {
        for (ModelSelectionCriterion value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
