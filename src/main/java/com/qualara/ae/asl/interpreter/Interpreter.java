package com.qualara.ae.asl.interpreter;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.Parser;
import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.codegen.AslDef;
import com.qualara.ae.asl.compiler.terms.Term;
import com.qualara.ae.asl.compiler.terms.ValueDecl;
import com.qualara.ae.asl.exception.CompilerException;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs a whole ASL program and gives its value: the definitions ("val name = expression;") are
 * checked and evaluated in order, each seeing the ones before it; the value is that of the final
 * expression, or of the last definition when the program ends with one (null for an empty
 * program). The functions of the AslDef are available; runtime functions (isUserMissing, random)
 * are not, as there are no records.
 */
public class Interpreter {
    private final AslDef aslDef;

    public Interpreter(AslDef aslDef) {
        this.aslDef = aslDef != null ? aslDef : new AslDef();
    }

    public Object evaluate(Reader program) throws CompilerException {
        Parser.Program parsed = new Parser(read(program)).parseProgram(true);
        Scope scope = Scope.newScope(aslDef.getFunctions(), Collections.<String, Scope.Binding> emptyMap(), null);
        Env env = Env.EMPTY;
        Object value = null;
        Set<String> defined = new HashSet<String>();
        for (ValueDecl d : parsed.getDefinitions()) {
            if (!defined.add(d.getName()))
                throw new CompilerException(AslCompilerMessages.DUPLICATE_DEFINITION, d.getLine(), d.getColumn(),
                        d.getName());
            d.check(scope);
            d.resolveTypes();
            value = d.evaluate(env);
            env = env.bind(d.getName(), value);
            scope = scope.bindLocal(d.getName(), d.getType());
        }
        Term result = parsed.getResult();
        if (result != null) {
            result.check(scope);
            result.resolveTypes();
            value = result.evaluate(env);
        }
        return value;
    }

    private static String read(Reader reader) {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        try {
            try {
                int n;
                while ((n = reader.read(buffer)) > 0)
                    sb.append(buffer, 0, n);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new CompilerException(AslCompilerMessages.READ_ERROR, e.getMessage());
        }
        return sb.toString();
    }
}
