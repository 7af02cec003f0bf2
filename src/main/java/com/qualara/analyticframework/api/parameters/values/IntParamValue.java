/*
 * An integer value stored as a Long; Integer and int inputs are widened, so 7 becomes 7L, and a
 * null Integer stays null.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.values.types.IntParamType;

/**
 * An integer value, held as a Long.
 */
public class IntParamValue extends TypedParamValue<Long> {
    private final Long value;

    public IntParamValue(Long value) {
        this.value = value;
    }

    public IntParamValue(Integer value) {
        this(value == null ? null : Long.valueOf(value.longValue()));
    }

    public IntParamValue(long value) {
        this(Long.valueOf(value));
    }

    public IntParamValue(int value) {
        this(Long.valueOf(value));
    }

    @Override
    public Long getValue() {
        return value;
    }


    @Override
    public ParamType getType() {
        // Returns a new type on each call; types match by class, not by identity.
        return new IntParamType();
    }
}
