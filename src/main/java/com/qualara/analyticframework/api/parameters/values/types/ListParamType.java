/*
 * Type of list values; two list types match whatever their elements are.
 */
package com.qualara.analyticframework.api.parameters.values.types;

import com.qualara.analyticframework.api.parameters.ParamType;

public class ListParamType extends ParamType {
    @Override
    public String getName() {
        return "list";
    }
}
