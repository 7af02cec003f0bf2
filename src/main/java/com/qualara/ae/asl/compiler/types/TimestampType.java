package com.qualara.ae.asl.compiler.types;

/**
 * The ASL type timestamp: date and time of day; values are java.time.LocalDateTime.
 */
public final class TimestampType extends BasicType {
    private static final TimestampType INSTANCE = new TimestampType();

    private TimestampType() {
        super("timestamp", null);
    }

    public static TimestampType get() {
        return INSTANCE;
    }
}
