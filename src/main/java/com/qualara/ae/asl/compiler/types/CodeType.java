package com.qualara.ae.asl.compiler.types;

/**
 * The ASL type code: generated program code, the type the code generator works on; values are Code.
 */
public final class CodeType extends BasicType {
    private static final CodeType INSTANCE = new CodeType();

    private CodeType() {
        super("code", null);
    }

    public static CodeType get() {
        return INSTANCE;
    }
}
