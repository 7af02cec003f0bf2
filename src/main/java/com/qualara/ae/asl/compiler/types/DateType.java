package com.qualara.ae.asl.compiler.types;

/**
 * The ASL type date: calendar dates; values are java.time.LocalDate.
 */
public final class DateType extends BasicType {
    private static final DateType INSTANCE = new DateType();

    private DateType() {
        super("date", null);
    }

    public static DateType get() {
        return INSTANCE;
    }
}
