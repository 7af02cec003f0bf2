package com.qualara.ae.asl.compiler.types;

/**
 * An inference variable: the type of an expression the compiler has not fully worked out yet,
 * such as a lambda parameter written without a type or a field of such a parameter. Uses narrow
 * its bound (the most general type it may still be: comparing it with a number makes it number;
 * taking a field makes it a record). Variables found to be the same type are linked; the last one
 * of a chain (the root) holds the bound. After checking, resolve() gives the bound, or any when
 * nothing was found.
 */
public class TypeVariable extends Type {
    private TypeVariable link;
    private Type bound;

    /**
     * The variable that stands for this one.
     */
    public TypeVariable root() {
        TypeVariable v = this;
        while (v.link != null)
            v = v.link;
        return v;
    }

    /**
     * What is known of the type, or null when nothing is.
     */
    public Type getBound() {
        return root().bound;
    }

    public void setBound(Type bound) {
        root().bound = bound;
    }

    /**
     * Makes this variable stand for other from now on.
     */
    public void linkTo(TypeVariable other) {
        TypeVariable r = root();
        if (r != other.root())
            r.link = other.root();
    }

    /**
     * Whether a value of type t may stand where this variable is expected, as far as is known.
     */
    boolean acceptsAsSubType(Type t) {
        Type b = getBound();
        return b == null || t.isSubTypeOf(b);
    }

    @Override
    public boolean isSubTypeOf(Type other) {
        Type b = getBound();
        return b == null || other == AnyType.get() || b.isSubTypeOf(other);
    }

    @Override
    public Type resolve() {
        Type b = getBound();
        return b == null ? AnyType.get() : b.resolve();
    }

    @Override
    public String toString() {
        Type b = getBound();
        return b == null ? "any" : b.toString();
    }
}
