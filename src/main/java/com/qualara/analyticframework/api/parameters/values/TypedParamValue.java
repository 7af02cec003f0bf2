package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.ParamValue;

/**
 * A value of one plain Java type (String, Long, Double, Boolean).
 */
public abstract class TypedParamValue<T> extends ParamValue {
    public abstract T getValue();

    @Override
    public Object getRawValue() {
        return getValue();
    }
}
