package com.qualara.analyticframework.api.parameters;

/**
 * The kind of a parameter value. Two types match when they are of the same kind.
 */
public abstract class ParamType {
    public boolean match(ParamType other) {
        return other != null && other.getClass() == getClass();
    }

    public abstract String getName();

    @Override
    public String toString() {
        return getName();
    }
}
