package com.qualara.ae.asl.compiler.types;

/**
 * The ASL type char: a single character, usable wherever a string is; values are one-character Strings.
 */
public final class CharType extends BasicType {
    private static final CharType INSTANCE = new CharType();

    private CharType() {
        super("char", StringType.get());
    }

    public static CharType get() {
        return INSTANCE;
    }
}
