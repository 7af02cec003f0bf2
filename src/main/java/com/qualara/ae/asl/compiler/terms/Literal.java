/*
 * A constant whose type the parser gives when building it. check() ignores the scope and returns
 * that type, and evaluate() returns the stored value.
 */
package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.interpreter.Env;

/**
 * A constant written in the program: 100, 2.5, 'North', true, date '2024-01-31' ...
 */
public class Literal extends Term {
    private final Object value;

    public Literal(int line, int column, Object value, Type type) {
        super(line, column);
        this.value = value;
        // The type is set here rather than in check(), so getType() is already non-null before
        // checking.
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public Type check(Scope scope) {
        return type;
    }

    @Override
    public Object evaluate(Env env) {
        return value;
    }
}
