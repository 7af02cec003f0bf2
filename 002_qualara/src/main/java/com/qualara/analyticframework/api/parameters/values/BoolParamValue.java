package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.types.BoolParamType;

public class BoolParamValue extends ParamValue {
    private final Boolean value;

    public BoolParamValue(Boolean value) {
        this.value = value;
    }

    public BoolParamValue(boolean value) {
        this(Boolean.valueOf(value));
    }

    public Boolean getValue() {
        return value;
    }

    @Override
    public Object getRawValue() {
        return value;
    }

    @Override
    public ParamType getType() {
        return new BoolParamType();
    }
}
