package com.qualara.ae.asl.compiler.types;

/**
 * The ASL type int: whole numbers (a data model's integer storage); values are Long.
 */
public final class IntType extends BasicType {
    private static final IntType INSTANCE = new IntType();

    private IntType() {
        super("int", NumberType.get());
    }

    public static IntType get() {
        return INSTANCE;
    }
}
