package com.qualara.ac.ebtspescore.setting;

/**
 * The measure scoring reports with each pattern an entity shows: its confidence (how often the
 * last event follows the earlier ones) or its vertical support (the share of entities showing it).
 */
public enum CompareMethod {
    CONFIDENCE("confidence"), VERTICAL_SUPPORT("verticalSupport");

    private final String value;

    private CompareMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static CompareMethod fromString(String value) {
        for (CompareMethod method : values()) {
            if (method.value.equals(value)) {
                return method;
            }
        }
        return CONFIDENCE;
    }
}
