package com.qualara.ac.aclifetime.dp.enums;

/**
 * The status of a survival time record. Each status has an integer code, the one the encoded
 * records carry: 0 right censored, 1 failure, 2 left censored, 3 interval censored, -1 none. The
 * code of each is its ordinal, which the recurrent records compare their status with.
 */
public enum StatusType {
    RightCensored(0),
    Failure(1),
    LeftCensored(2),
    IntervalCensored(3),
    None(-1);

    private final int code;

    private StatusType(int code) {
        this.code = code;
    }

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static StatusType fromString(String name) {
        for (StatusType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The status of an integer code; an unknown code gives None.
     */
    public static StatusType fromInt(int code) {
        for (StatusType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return None;
    }

    public static int toInt(StatusType type) {
        return type == null ? None.code : type.code;
    }
}
