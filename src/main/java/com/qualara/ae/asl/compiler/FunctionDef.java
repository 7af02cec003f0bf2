package com.qualara.ae.asl.compiler;

import com.qualara.ae.asl.compiler.types.FunctionType;

/**
 * A function value of ASL: a lambda of a program or a function the runtime provides. Functions
 * take one argument (several arguments arrive as a tuple, Object[]).
 */
public interface FunctionDef {

    FunctionType getType();

    /**
     * The result of the function for the argument (an ASL value, null when missing).
     */
    Object apply(Object argument);
}
