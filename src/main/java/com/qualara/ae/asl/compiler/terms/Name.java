package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.interpreter.Env;
import com.qualara.ae.asl.values.RecordData;

/**
 * A use of a name: a lambda parameter, a definition, or a function (built-in or provided at run
 * time).
 */
public class Name extends Term {
    private final String name;
    private Scope.Binding binding;

    public Name(int line, int column, String name) {
        super(line, column);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Type check(Scope scope) {
        binding = scope.resolve(name, getLine(), getColumn());
        type = binding.getType();
        return type;
    }

    @Override
    public Object evaluate(Env env) {
        switch (binding.getKind()) {
            case BUILTIN:
                return binding.getValue();
            case RUNTIME:
                return ((RecordData) env.lookup(Scope.RUNTIME_PARAMETER)).getValue(name);
            case GLOBAL:
                // A compiled definition is a function of the runtime record; it gets the same one.
                return ((FunctionDef) binding.getValue()).apply(env.lookup(Scope.RUNTIME_PARAMETER));
            default:
                return env.lookup(name);
        }
    }
}
