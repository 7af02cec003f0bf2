/*
 * Type of real values, named "real"; matching compares only the class.
 */
package com.qualara.analyticframework.api.parameters.values.types;

import com.qualara.analyticframework.api.parameters.ParamType;

public class RealParamType extends ParamType {
    @Override
    public String getName() {
        return "real";
    }
}
