package com.qualara.ae.asl.compiler.types;

/**
 * The ASL type time: times of day; values are java.time.LocalTime.
 */
public final class TimeType extends BasicType {
    private static final TimeType INSTANCE = new TimeType();

    private TimeType() {
        super("time", null);
    }

    public static TimeType get() {
        return INSTANCE;
    }
}
