package com.qualara.ae.asl.compiler.types;

/**
 * The ASL type number: any number, int or real. Arithmetic whose operands are not known more precisely gives number.
 */
public final class NumberType extends BasicType {
    private static final NumberType INSTANCE = new NumberType();

    private NumberType() {
        super("number", null);
    }

    public static NumberType get() {
        return INSTANCE;
    }
}
