package com.qualara.ae.asl.compiler.types;

/**
 * The type of functions from argType to returnType, written "arg => result" in ASL. A function
 * type is a subtype of another when it accepts at least the other's arguments and gives at most
 * the other's results.
 */
public class FunctionType extends Type {
    private final Type argType;
    private final Type returnType;

    public FunctionType(Type argType, Type returnType) {
        this.argType = argType;
        this.returnType = returnType;
    }

    public Type getArgType() {
        return argType;
    }

    public Type getReturnType() {
        return returnType;
    }

    @Override
    public boolean isSubTypeOf(Type other) {
        if (other instanceof TypeVariable)
            return ((TypeVariable) other).acceptsAsSubType(this);
        if (other == this || other == AnyType.get())
            return true;
        if (!(other instanceof FunctionType))
            return false;
        FunctionType o = (FunctionType) other;
        return o.argType.isSubTypeOf(argType) && returnType.isSubTypeOf(o.returnType);
    }

    @Override
    public Type resolve() {
        Type arg = argType.resolve();
        Type ret = returnType.resolve();
        return arg == argType && ret == returnType ? this : new FunctionType(arg, ret);
    }

    @Override
    public String toString() {
        String arg = argType.toString();
        return (argType instanceof FunctionType ? "(" + arg + ")" : arg) + " => " + returnType;
    }
}
