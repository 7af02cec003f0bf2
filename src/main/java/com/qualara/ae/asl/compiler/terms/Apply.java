/*
 * Checks and runs a function application. check() types the function term and the argument term,
 * requires the function's known type to be a FunctionType, fits the argument type to its parameter
 * type, and takes the return type as the type of the call. evaluate() applies the FunctionDef that
 * the function term yields to the argument's value.
 */
package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.TypeRules;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.interpreter.Env;

/**
 * "f(x)": a function applied to an argument ("f(x, y)" applies f to the tuple (x, y)). The
 * argument's type must fit the function's argument type.
 */
public class Apply extends Term {
    private final Term function;
    private final Term argument;

    public Apply(int line, int column, Term function, Term argument) {
        super(line, column);
        this.function = function;
        this.argument = argument;
    }

    public Term getFunction() {
        return function;
    }

    public Term getArgument() {
        return argument;
    }

    @Override
    public Type check(Scope scope) {
        Type ft = function.check(scope);
        Type at = argument.check(scope);
        // known() looks through a type variable to its bound, so a function whose type was only
        // inferred still passes; a variable with no bound gives null and fails the test below.
        Type known = TypeRules.known(ft);
        if (!(known instanceof FunctionType))
            throw mismatch(AslCompilerMessages.NOT_A_FUNCTION, ft);
        FunctionType f = (FunctionType) known;
        try {
            // constrain() can narrow inference variables in the argument's type instead of only
            // comparing types; an argument typed by a bare variable takes the parameter type as
            // its bound.
            TypeRules.constrain(at, f.getArgType());
        } catch (TypeRules.Clash c) {
            throw mismatch(AslCompilerMessages.ARGUMENT_MISMATCH, f.getArgType(), at);
        }
        type = f.getReturnType();
        return type;
    }

    @Override
    public Object evaluate(Env env) {
        FunctionDef f = (FunctionDef) function.evaluate(env);
        // A missing function value gives a missing result, and the argument is then never
        // evaluated.
        return f == null ? null : f.apply(argument.evaluate(env));
    }

    @Override
    protected Term[] getSubTerms() {
        return new Term[] { function, argument };
    }
}
