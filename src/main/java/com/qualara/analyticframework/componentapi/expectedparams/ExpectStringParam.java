/*
 * Checks a string parameter value. Anything that is not a StringParamValue is refused. When an
 * allowed list is set and non-empty, a non-null string must match one of its entries, ignoring
 * case. The same object is the parameter's description, so getRawValue yields the default used
 * when an optional parameter is left out.
 */
package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.types.StringParamType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Expects a string, optionally one of a list of allowed values (compared ignoring case).
 */
public class ExpectStringParam extends ParamValue implements ExpectParamValue {
    protected String defaultValue;
    protected List<String> allowedValues;

    public ExpectStringParam() {
        // The cast picks the List constructor; a bare null second argument would be ambiguous with
        // the varargs one.
        this(null, (List<String>) null);
    }

    public ExpectStringParam(String defaultValue) {
        this(defaultValue, (List<String>) null);
    }

    /**
     * Called with no allowed values, the varargs give an empty list, which validate treats as no
     * restriction.
     */
    public ExpectStringParam(String defaultValue, String... allowedValues) {
        this(defaultValue, allowedValues == null ? null : Arrays.asList(allowedValues));
    }

    public ExpectStringParam(String defaultValue, List<String> allowedValues) {
        this.defaultValue = defaultValue;
        // Copied, so later changes to the caller's list do not change what is accepted;
        // getAllowedValues hands out this copy itself.
        this.allowedValues = allowedValues == null ? null : new ArrayList<String>(allowedValues);
    }

    public List<String> getAllowedValues() {
        return allowedValues;
    }

    @Override
    public ParamValue validate(String component, String parameter, ParamValue value) {
        if (!(value instanceof StringParamValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0003E, component, parameter,
                    getType().getName(), value.getType()));
        String s = ((StringParamValue) value).getValue();
        // An empty list and a null string both skip the check, so a null string passes whatever
        // the allowed values.
        if (allowedValues != null && !allowedValues.isEmpty() && s != null) {
            // A match keeps the given spelling: e.g. allowed ["Mean", "Median"] accepts "MEAN" and
            // returns that "MEAN" value unchanged.
            for (String allowed : allowedValues)
                if (allowed.equalsIgnoreCase(s))
                    return value;
            // No entry matched; the message lists all allowed values.
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0008E, component, parameter, s,
                    allowedValues));
        }
        return value;
    }

    @Override
    public Object getRawValue() {
        return defaultValue;
    }

    @Override
    public ParamType getType() {
        return new StringParamType();
    }
}
