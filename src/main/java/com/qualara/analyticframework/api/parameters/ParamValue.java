package com.qualara.analyticframework.api.parameters;

/**
 * A parameter value: a string, integer, real or boolean, a list of values or a structure of named
 * parameters. Expected-parameter descriptions are values too, so a supported-parameters tree has
 * the same shape as the parameters it describes.
 */
public abstract class ParamValue {

    /**
     * The plain Java value (String, Long, Double, Boolean, List or Map), or null.
     */
    public abstract Object getRawValue();

    public abstract ParamType getType();

    public boolean hasValue() {
        return getRawValue() != null;
    }

    @Override
    public String toString() {
        return String.valueOf(getRawValue());
    }
}
