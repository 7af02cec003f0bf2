package com.qualara.ae.asl.compiler.types;

/**
 * The ASL type real: floating point numbers (a data model's real storage); values are Double.
 */
public final class RealType extends BasicType {
    private static final RealType INSTANCE = new RealType();

    private RealType() {
        super("real", NumberType.get());
    }

    public static RealType get() {
        return INSTANCE;
    }
}
