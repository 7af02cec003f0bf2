package com.qualara.ac.paramdistfit.enums;

/**
 * Median rank regression of the distribution's Y on the time's X (RRY), or of X on Y (RRX).
 */
public enum MedianRankEstimation {
    RRY,
    RRX;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static MedianRankEstimation fromString(String name) {
        for (MedianRankEstimation value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
