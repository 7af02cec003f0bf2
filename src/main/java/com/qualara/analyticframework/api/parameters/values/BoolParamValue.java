/*
 * A boolean value that may wrap a null Boolean; the primitive constructor boxes through
 * Boolean.valueOf.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.values.types.BoolParamType;

public class BoolParamValue extends TypedParamValue<Boolean> {
    private final Boolean value;

    public BoolParamValue(Boolean value) {
        this.value = value;
    }

    public BoolParamValue(boolean value) {
        this(Boolean.valueOf(value));
    }

    @Override
    public Boolean getValue() {
        return value;
    }


    @Override
    public ParamType getType() {
        // A new type object on each call; ParamType.match compares classes, so any two still
        // match.
        return new BoolParamType();
    }
}
