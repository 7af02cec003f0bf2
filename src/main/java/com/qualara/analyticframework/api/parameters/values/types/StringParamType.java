/*
 * Type of string values; any two StringParamType objects match by class comparison.
 */
package com.qualara.analyticframework.api.parameters.values.types;

import com.qualara.analyticframework.api.parameters.ParamType;

public class StringParamType extends ParamType {
    @Override
    public String getName() {
        return "string";
    }
}
