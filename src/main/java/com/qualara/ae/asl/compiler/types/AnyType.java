package com.qualara.ae.asl.compiler.types;

/**
 * The top of the subtype order: every value has type any. It is what inference gives an
 * expression nothing is known about, and the argument type of functions that take every value
 * (isNull).
 */
public final class AnyType extends BasicType {
    private static final AnyType INSTANCE = new AnyType();

    private AnyType() {
        super("any", null);
    }

    public static AnyType get() {
        return INSTANCE;
    }
}
