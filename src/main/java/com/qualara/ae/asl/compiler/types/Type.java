package com.qualara.ae.asl.compiler.types;

/**
 * A type of the ASL language. Types are ordered by subtyping: a value of type S may be used where
 * a value of type T is expected when S.isSubTypeOf(T). The order among the basic types is
 * int, real &lt;: number; char &lt;: string; every type &lt;: any. Function types are contravariant
 * in the argument and covariant in the result; a record type is a subtype of another when it has
 * every field of the other, each with a subtype of the other's field type.
 */
public abstract class Type {

    /**
     * Whether a value of this type may be used where a value of type other is expected.
     */
    public abstract boolean isSubTypeOf(Type other);

    /**
     * This type with what type inference found substituted for its inference variables (any for a
     * variable nothing was found for). Types without variables return themselves, so identity is
     * kept where nothing changes.
     */
    public Type resolve() {
        return this;
    }

    /**
     * The type as written in ASL, e.g. "int", "{sales: real}", "code => code".
     */
    @Override
    public abstract String toString();
}
