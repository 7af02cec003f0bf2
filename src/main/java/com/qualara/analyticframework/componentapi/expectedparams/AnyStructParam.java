/*
 * Accepts any structure parameter value, whatever its members, and offers no default.
 */
package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.parameters.values.types.StructParamType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Expects a structure with any members.
 */
public class AnyStructParam extends ParamValue implements ExpectParamValue {
    @Override
    public ParamValue validate(String component, String parameter, ParamValue value) {
        // Any value that is not a StructParamValue is rejected with a message naming the expected
        // and actual types; a structure is returned unchanged, its members unchecked.
        if (!(value instanceof StructParamValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0003E, component, parameter,
                    getType().getName(), value.getType()));
        return value;
    }

    @Override
    public Object getRawValue() {
        // No default value.
        return null;
    }

    @Override
    public ParamType getType() {
        // A new type object on each call.
        return new StructParamType();
    }
}
