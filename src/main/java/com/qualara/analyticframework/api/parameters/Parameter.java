/*
 * Pairs a name with a value and passes value queries on to that value, so a parameter reports its
 * value's raw value and type as its own. A null value gives null for both and counts as having no
 * value. The make factories wrap plain Java values, boxing primitives first.
 */
package com.qualara.analyticframework.api.parameters;

import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;

/**
 * A named value. A parameter is itself a value, so structures can hold parameters directly.
 */
public class Parameter extends ParamValue {
    private final String name;
    private final ParamValue value;

    public Parameter(String name, ParamValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public ParamValue getValue() {
        return value;
    }

    /**
     * The value when it is of the given class, otherwise null.
     */
    public <T extends ParamValue> T getValueAs(Class<T> valueClass) {
        // isInstance is false for a null value, so null comes back both when there is no value and
        // when the value is of another class.
        return valueClass.isInstance(value) ? valueClass.cast(value) : null;
    }

    @Override
    public boolean hasValue() {
        // True only when a value is set and it holds something: a StringParamValue wrapping null
        // gives false.
        return value != null && value.hasValue();
    }

    @Override
    public Object getRawValue() {
        return value == null ? null : value.getRawValue();
    }

    @Override
    public ParamType getType() {
        return value == null ? null : value.getType();
    }

    public static Parameter makeStringParam(String name, String value) {
        return new Parameter(name, new StringParamValue(value));
    }

    public static Parameter makeIntParam(String name, long value) {
        return new Parameter(name, new IntParamValue(value));
    }

    public static Parameter makeRealParam(String name, double value) {
        return new Parameter(name, new RealParamValue(value));
    }

    public static Parameter makeBoolParam(String name, boolean value) {
        return new Parameter(name, new BoolParamValue(value));
    }

    @Override
    public String toString() {
        // A null value prints as "name=null".
        return name + "=" + value;
    }
}
