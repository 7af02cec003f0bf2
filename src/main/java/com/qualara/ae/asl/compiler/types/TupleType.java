package com.qualara.ae.asl.compiler.types;

/**
 * The type of a tuple "(a, b, ...)": a fixed number of values, each of its own type. A tuple type is
 * a subtype of another of the same length whose member types are supertypes of its own.
 */
public class TupleType extends Type {
    private final Type[] memberTypes;

    public TupleType(Type... memberTypes) {
        this.memberTypes = memberTypes.clone();
    }

    public Type[] getMemberTypes() {
        return memberTypes.clone();
    }

    @Override
    public boolean isSubTypeOf(Type other) {
        if (other instanceof TypeVariable)
            return ((TypeVariable) other).acceptsAsSubType(this);
        if (other == this || other == AnyType.get())
            return true;
        if (!(other instanceof TupleType) || ((TupleType) other).memberTypes.length != memberTypes.length)
            return false;
        for (int i = 0; i < memberTypes.length; i++) {
            if (!memberTypes[i].isSubTypeOf(((TupleType) other).memberTypes[i]))
                return false;
        }
        return true;
    }

    @Override
    public Type resolve() {
        Type[] resolved = new Type[memberTypes.length];
        boolean changed = false;
        for (int i = 0; i < memberTypes.length; i++) {
            resolved[i] = memberTypes[i].resolve();
            changed |= resolved[i] != memberTypes[i];
        }
        return changed ? new TupleType(resolved) : this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < memberTypes.length; i++)
            sb.append(i == 0 ? "" : ", ").append(memberTypes[i]);
        return sb.append(')').toString();
    }
}
