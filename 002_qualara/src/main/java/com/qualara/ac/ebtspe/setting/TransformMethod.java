package com.qualara.ac.ebtspe.setting;

/**
 * The transformation of the time intervals before they are cut: none, log, square root, cube
 * root, or the one that suits the data best.
 */
public enum TransformMethod {
    NONE("none"),
    LOG("log"),
    SQUARE_ROOT("squareRoot"),
    CUBE_ROOT("cubeRoot"),
    AUTOMATIC("automatic");

    private final String value;

    private TransformMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * The constant of the given parameter value; null for an unknown one.
     */
    public static TransformMethod fromString(String value) {
        for (TransformMethod item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** The parameter values of all constants. */
    public static String[] allStringValues() {
        String[] result = new String[values().length];
        for (int i = 0; i < result.length; i++) {
            result[i] = values()[i].value;
        }
        return result;
    }
}
