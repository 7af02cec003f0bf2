package com.qualara.ae.asl.compiler;

import com.qualara.ae.asl.compiler.terms.ValueDecl;
import com.qualara.ae.asl.functions.LambdaFunction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A compiled ASL program: its definitions by name, each ready to run. A definition "val name = e"
 * is compiled to a function of the runtime record (the runtime functions the definition uses,
 * isUserMissing and random) that gives the value of e; so a filter definition "val f = fn r -> ..."
 * gives a function that, applied to the runtime record, gives the filter function of records.
 */
public class AslRuntime {
    private final Map<String, ValueDecl> definitions = new LinkedHashMap<String, ValueDecl>();
    private final Map<String, LambdaFunction> functions = new LinkedHashMap<String, LambdaFunction>();

    AslRuntime() {
    }

    void define(ValueDecl definition, LambdaFunction function) {
        definitions.put(definition.getName(), definition);
        functions.put(definition.getName(), function);
    }

    /**
     * The compiled definition of the name (a LambdaFunction of the runtime record), or null when
     * the program does not define it.
     */
    public FunctionDef getFunction(String name) {
        return functions.get(name);
    }
}
