package com.qualara.ae.asl.compiler;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.terms.Lambda;
import com.qualara.ae.asl.compiler.terms.ValueDecl;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.OpenRecordType;
import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.exception.CompilerException;
import com.qualara.ae.asl.functions.LambdaFunction;
import com.qualara.ae.asl.interpreter.Env;

import java.util.HashMap;
import java.util.Map;

/**
 * Compiles ASL programs made of definitions ("val name = expression;" ...) for components that run
 * them over records, such as filterRecords. Each definition is type checked on its own, in order;
 * it may use the definitions before it, the built-in functions and the runtime functions of the
 * FunctionHolder. The runtime functions a definition uses (with those of the definitions it uses)
 * become the fields of the record its compiled form takes: "val f = e" compiles to
 * "fn ($runtime: {used runtime functions}) -> e".
 */
public class AslCompiler {
    private final FunctionHolder functions;

    /**
     * @param functions the functions programs may call; null for the standard ones
     */
    public AslCompiler(FunctionHolder functions) {
        this.functions = functions != null ? functions : new FunctionHolder();
    }

    /**
     * @throws CompilerException (or TypeMismatch) with the line and column of the first error
     */
    public AslRuntime compile(String program) {
        Parser.Program parsed = new Parser(program).parseProgram(false);
        AslRuntime runtime = new AslRuntime();
        Map<String, Scope.Binding> globals = new HashMap<String, Scope.Binding>();
        for (ValueDecl d : parsed.getDefinitions()) {
            if (globals.containsKey(d.getName()))
                throw new CompilerException(AslCompilerMessages.DUPLICATE_DEFINITION, d.getLine(), d.getColumn(),
                        d.getName());
            OpenRecordType runtimeRecord = new OpenRecordType();
            Lambda wrapper = new Lambda(d.getLine(), d.getColumn(), Scope.RUNTIME_PARAMETER, runtimeRecord,
                    d.getExpression());
            ValueDecl compiled = new ValueDecl(d.getLine(), d.getColumn(), d.getName(), wrapper);
            compiled.check(Scope.newScope(functions, globals, runtimeRecord));
            compiled.resolveTypes();
            LambdaFunction function = (LambdaFunction) wrapper.evaluate(Env.EMPTY);
            FunctionType type = function.getType();
            globals.put(d.getName(), new Scope.Binding(Scope.Kind.GLOBAL, type.getReturnType(), function,
                    (RecordType) type.getArgType()));
            runtime.define(compiled, function);
        }
        return runtime;
    }
}
