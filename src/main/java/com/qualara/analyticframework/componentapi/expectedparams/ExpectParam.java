package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;

/**
 * A supported parameter: its name, the description of its value and whether it may be left out.
 */
public class ExpectParam extends Parameter {
    private final boolean optional;

    public ExpectParam(String name, ParamValue expectedValue, boolean optional) {
        super(name, expectedValue);
        this.optional = optional;
    }

    /**
     * A required parameter.
     */
    public ExpectParam(String name, ParamValue expectedValue) {
        this(name, expectedValue, false);
    }

    public boolean isOptional() {
        return optional;
    }
}
