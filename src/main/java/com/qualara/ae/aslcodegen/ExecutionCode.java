package com.qualara.ae.aslcodegen;

import com.qualara.ae.asl.compiler.terms.codegen.Code;

/**
 * Code generated for (a step of) an execution.
 */
public abstract class ExecutionCode extends Code {

    protected ExecutionCode() {
    }

    /**
     * Starts with the lines of copyFrom.
     */
    protected ExecutionCode(ExecutionCode copyFrom) {
        if (copyFrom != null)
            append(copyFrom);
    }

    /**
     * Whether this code may run within the job of the code before it.
     */
    public abstract boolean canPiggyback();

    /**
     * A new, empty code of the same kind.
     */
    protected abstract Code build();
}
