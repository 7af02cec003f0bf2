/*
 * A real value stored as a Double; a Float is widened and a null Float stays null. Widening keeps
 * the float's binary value, so 0.1f becomes 0.10000000149011612, not 0.1.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.values.types.RealParamType;

/**
 * A real value, held as a Double.
 */
public class RealParamValue extends TypedParamValue<Double> {
    private final Double value;

    public RealParamValue(Double value) {
        this.value = value;
    }

    public RealParamValue(Float value) {
        this(value == null ? null : Double.valueOf(value.doubleValue()));
    }

    public RealParamValue(double value) {
        this(Double.valueOf(value));
    }

    @Override
    public Double getValue() {
        return value;
    }


    @Override
    public ParamType getType() {
        // A fresh RealParamType on each call, matching others by class.
        return new RealParamType();
    }
}
