package com.qualara.ae.asl.compiler.codegen;

import com.qualara.ae.asl.compiler.FunctionHolder;

/**
 * What the code generator's programs may use besides their own definitions: the functions of a
 * FunctionHolder.
 */
public class AslDef {
    private final FunctionHolder functions;

    /**
     * The standard functions.
     */
    public AslDef() {
        this(new FunctionHolder());
    }

    public AslDef(FunctionHolder functions) {
        this.functions = functions;
    }

    public FunctionHolder getFunctions() {
        return functions;
    }
}
