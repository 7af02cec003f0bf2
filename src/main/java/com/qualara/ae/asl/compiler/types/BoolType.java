package com.qualara.ae.asl.compiler.types;

/**
 * The ASL type bool: truth values; values are Boolean.
 */
public final class BoolType extends BasicType {
    private static final BoolType INSTANCE = new BoolType();

    private BoolType() {
        super("bool", null);
    }

    public static BoolType get() {
        return INSTANCE;
    }
}
