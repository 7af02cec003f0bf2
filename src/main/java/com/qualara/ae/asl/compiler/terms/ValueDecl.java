/*
 * Holds one named definition and passes both checking and evaluation to its expression. check
 * stores the expression's type as the declaration's own, so a caller that binds the name reads
 * that type after check.
 */
package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.interpreter.Env;

/**
 * "val name = expression": a named definition of a program.
 */
public class ValueDecl extends Term {
    private final String name;
    private final Term expression;

    public ValueDecl(int line, int column, String name, Term expression) {
        super(line, column);
        this.name = name;
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public Term getExpression() {
        return expression;
    }

    @Override
    public Type check(Scope scope) {
        type = expression.check(scope);
        return type;
    }

    @Override
    public Object evaluate(Env env) {
        // The value is the expression's own; binding it to the name is left to the caller.
        return expression.evaluate(env);
    }

    @Override
    protected Term[] getSubTerms() {
        return new Term[] { expression };
    }
}
