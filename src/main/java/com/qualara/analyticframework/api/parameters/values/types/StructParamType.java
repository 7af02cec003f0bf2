/*
 * Type of structure values; the members' types play no part in matching.
 */
package com.qualara.analyticframework.api.parameters.values.types;

import com.qualara.analyticframework.api.parameters.ParamType;

public class StructParamType extends ParamType {
    @Override
    public String getName() {
        return "struct";
    }
}
