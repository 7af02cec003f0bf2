package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.parameters.ParamValue;

/**
 * The description of an acceptable value. validate checks a given value (never null) for
 * parameter `parameter` of `component` and returns it, converted where the description allows a
 * conversion (an integer where a real is expected); it throws ParamValidationException otherwise.
 */
public interface ExpectParamValue {
    ParamValue validate(String component, String parameter, ParamValue value);
}
