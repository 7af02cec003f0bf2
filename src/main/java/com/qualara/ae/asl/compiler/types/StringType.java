package com.qualara.ae.asl.compiler.types;

/**
 * The ASL type string: text; values are String.
 */
public final class StringType extends BasicType {
    private static final StringType INSTANCE = new StringType();

    private StringType() {
        super("string", null);
    }

    public static StringType get() {
        return INSTANCE;
    }
}
