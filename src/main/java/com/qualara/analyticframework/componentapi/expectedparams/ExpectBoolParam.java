/*
 * Describes a boolean parameter: validate accepts only boolean values and returns them as they
 * are, and getRawValue offers the optional default.
 */
package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.types.BoolParamType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Expects a boolean.
 */
public class ExpectBoolParam extends ParamValue implements ExpectParamValue {
    /**
     * Null means no default; the no-argument constructor leaves it null.
     */
    protected Boolean defaultValue;

    public ExpectBoolParam() {
        this(null);
    }

    public ExpectBoolParam(Boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public ParamValue validate(String component, String parameter, ParamValue value) {
        // Wrong types fail with the same type-mismatch message as the other expectations, naming
        // expected and actual types.
        if (!(value instanceof BoolParamValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0003E, component, parameter,
                    getType().getName(), value.getType()));
        // The value passes through unchanged, not rewrapped.
        return value;
    }

    @Override
    public Object getRawValue() {
        return defaultValue;
    }

    @Override
    public ParamType getType() {
        return new BoolParamType();
    }
}
