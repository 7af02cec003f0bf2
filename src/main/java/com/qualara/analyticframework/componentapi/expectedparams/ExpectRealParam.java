/*
 * Checks a parameter value as a real. A non-null integer value is first rewrapped as a real.
 * Anything that is still not a real is refused with the type message, and a non-null real is then
 * checked against each bound that is set. The same object is also the parameter's description, so
 * getRawValue hands out its default and getType names the expected type in refusals.
 */
package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.types.RealParamType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Expects a real number within optional bounds; an integer is accepted and converted. Subclasses
 * set minValue/maxValue in an instance initializer; a bound is inclusive unless
 * greaterThanOrEquals/lessThanOrEquals is turned off.
 */
public class ExpectRealParam extends ParamValue implements ExpectParamValue {
    /**
     * Returned by getRawValue; null when built without a default, so an optional parameter left
     * out then gets no value filled in.
     */
    protected Double defaultValue;
    /**
     * Null leaves that side unbounded.
     */
    protected Double minValue = null;
    protected Double maxValue = null;
    /**
     * With true a value equal to minValue passes; with false it is refused, e.g. minValue 0
     * refuses 0.0 but accepts 0.001.
     */
    protected boolean greaterThanOrEquals = true;
    protected boolean lessThanOrEquals = true;

    public ExpectRealParam() {
        this.defaultValue = null;
    }

    public ExpectRealParam(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public ParamValue validate(String component, String parameter, ParamValue value) {
        // An IntParamValue holding null is not converted and so fails the type check below; e.g.
        // integer 3 becomes real 3.0 and is then bound-checked as 3.0.
        if (value instanceof IntParamValue && ((IntParamValue) value).getValue() != null)
            value = new RealParamValue(((IntParamValue) value).getValue().doubleValue());
        // Relies on value never being null, as ExpectParamValue states, since the message calls
        // value.getType().
        if (!(value instanceof RealParamValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0003E, component, parameter,
                    getType().getName(), value.getType()));
        Double v = ((RealParamValue) value).getValue();
        // A real holding null skips both bound checks and is returned as it is. Example: exclusive
        // minValue 1.0 and v 1.0 make v <= minValue true, so it is refused with "> 1.0".
        if (v != null && minValue != null && (greaterThanOrEquals ? v < minValue : v <= minValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0004E, component, parameter, v,
                    (greaterThanOrEquals ? ">= " : "> ") + minValue));
        if (v != null && maxValue != null && (lessThanOrEquals ? v > maxValue : v >= maxValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0005E, component, parameter, v,
                    (lessThanOrEquals ? "<= " : "< ") + maxValue));
        // The converted real when the input was an integer, otherwise the caller's own object.
        return value;
    }

    @Override
    public Object getRawValue() {
        return defaultValue;
    }

    @Override
    public ParamType getType() {
        // A new type object per call; its name appears in the type-mismatch message.
        return new RealParamType();
    }
}
