package com.qualara.ae.asl.compiler.types;

/**
 * A type without parts (int, real, string, date ...). Each one is a singleton reached through the
 * get() method of its class, so basic types may be compared by reference. A basic type may have a
 * parent in the subtype order (int and real: number; char: string); all have any above them.
 */
public abstract class BasicType extends Type {
    private final String name;
    private final BasicType parent;

    protected BasicType(String name, BasicType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public boolean isSubTypeOf(Type other) {
        if (other instanceof TypeVariable)
            return ((TypeVariable) other).acceptsAsSubType(this);
        if (other == AnyType.get())
            return true;
        for (BasicType t = this; t != null; t = t.parent) {
            if (t == other)
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
