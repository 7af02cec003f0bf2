package com.qualara.ac.outputdeprecated.common;

/**
 * How a map is projected.
 */
public enum MapProjectionType {
    simple, mercator, albers;

    /**
     * The projection named name, or null.
     */
    public static MapProjectionType tryValue(String name) {
        for (MapProjectionType type : values()) {
            if (type.name().equals(name))
                return type;
        }
        return null;
    }
}
