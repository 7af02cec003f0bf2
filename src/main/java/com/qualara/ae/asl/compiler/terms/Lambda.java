package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.compiler.types.TypeVariable;
import com.qualara.ae.asl.functions.LambdaFunction;
import com.qualara.ae.asl.interpreter.Env;

/**
 * "fn x -> expression" or "fn (x: type) -> expression": a function of one parameter. Without a
 * type the parameter's type is inferred from its uses (a parameter whose fields are used is a
 * record with at least those fields). Its value is a LambdaFunction.
 */
public class Lambda extends Term {
    private final String parameter;
    private final Type declaredType;
    private final Term expression;

    /**
     * @param declaredType the parameter's type as written, or null to infer it
     */
    public Lambda(int line, int column, String parameter, Type declaredType, Term expression) {
        super(line, column);
        this.parameter = parameter;
        this.declaredType = declaredType;
        this.expression = expression;
    }

    public String getParameter() {
        return parameter;
    }

    /**
     * The body.
     */
    public Term getExpression() {
        return expression;
    }

    @Override
    public Type check(Scope scope) {
        Type p = declaredType != null ? declaredType : new TypeVariable();
        Type body = expression.check(scope.bindLocal(parameter, p));
        type = new FunctionType(p, body);
        return type;
    }

    @Override
    public Object evaluate(Env env) {
        return new LambdaFunction(this, env);
    }

    @Override
    protected Term[] getSubTerms() {
        return new Term[] { expression };
    }
}
