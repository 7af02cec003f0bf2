/*
 * A string value, possibly null, whose raw value is the string itself.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.values.types.StringParamType;

public class StringParamValue extends TypedParamValue<String> {
    private final String value;

    public StringParamValue(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getRawValue() {
        // Declared to return String, so callers get the text without a cast.
        return value;
    }


    @Override
    public ParamType getType() {
        return new StringParamType();
    }
}
