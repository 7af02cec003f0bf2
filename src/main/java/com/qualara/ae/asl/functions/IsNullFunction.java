package com.qualara.ae.asl.functions;

import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.compiler.types.AnyType;
import com.qualara.ae.asl.compiler.types.BoolType;
import com.qualara.ae.asl.compiler.types.FunctionType;

/**
 * isNull(x): whether x is missing (a null field value, or a result computed from one). Unlike every
 * other operation it gives true or false for a missing value, never a missing result.
 */
public class IsNullFunction implements FunctionDef {
    private static final FunctionType TYPE = new FunctionType(AnyType.get(), BoolType.get());

    public FunctionType getType() {
        return TYPE;
    }

    public Object apply(Object argument) {
        return Boolean.valueOf(argument == null);
    }
}
