/*
 * Describes an integer parameter with an optional default and optional lower and upper bounds;
 * validate checks the value's type, then each bound, and returns the value unchanged if it passes.
 */
package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.types.IntParamType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Expects an integer within optional bounds. Subclasses set minValue/maxValue in an instance
 * initializer; a bound is inclusive unless greaterThanOrEquals/lessThanOrEquals is turned off.
 */
public class ExpectIntParam extends ParamValue implements ExpectParamValue {
    protected Long defaultValue;
    // Primitive, so subclasses may assign an int or a long bound; the extremes mean no bound.
    protected long minValue = Long.MIN_VALUE;
    protected long maxValue = Long.MAX_VALUE;
    /**
     * Whether minValue itself is allowed; lessThanOrEquals does the same for maxValue.
     */
    protected boolean greaterThanOrEquals = true;
    protected boolean lessThanOrEquals = true;

    public ExpectIntParam() {
        this((Long) null);
    }

    public ExpectIntParam(Long defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Widens an Integer default to Long; a null Integer gives no default.
     */
    public ExpectIntParam(Integer defaultValue) {
        this(defaultValue == null ? null : Long.valueOf(defaultValue.longValue()));
    }

    public ExpectIntParam(int defaultValue) {
        this(Long.valueOf(defaultValue));
    }

    @Override
    public ParamValue validate(String component, String parameter, ParamValue value) {
        if (!(value instanceof IntParamValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0003E, component, parameter,
                    getType().getName(), value.getType()));
        Long v = ((IntParamValue) value).getValue();
        // A null integer value skips both bound checks. Example: minValue 0 with
        // greaterThanOrEquals off rejects 0, reporting bound "> 0", and accepts 1.
        if (v != null && (greaterThanOrEquals ? v < minValue : v <= minValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0004E, component, parameter, v,
                    (greaterThanOrEquals ? ">= " : "> ") + minValue));
        // The upper bound works the same way: maxValue 10 inclusive accepts 10, while exclusive
        // rejects it with "< 10".
        if (v != null && (lessThanOrEquals ? v > maxValue : v >= maxValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0005E, component, parameter, v,
                    (lessThanOrEquals ? "<= " : "< ") + maxValue));
        return value;
    }

    @Override
    public Object getRawValue() {
        // The default as a Long, or null when none was given.
        return defaultValue;
    }

    @Override
    public ParamType getType() {
        return new IntParamType();
    }
}
