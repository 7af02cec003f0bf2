package com.qualara.ae.asl.compiler;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.types.OpenRecordType;
import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.exception.CompilerException;

import java.util.Map;

/**
 * The names an expression may use while it is checked, innermost first: lambda parameters and
 * (in the interpreter) earlier definitions are LOCAL; definitions compiled earlier by AslCompiler
 * are GLOBAL; then the built-in functions (BUILTIN) and the runtime functions (RUNTIME) of the
 * FunctionHolder. A runtime function is only available when the scope collects the runtime
 * functions used, into the record type of the definition's runtime parameter.
 */
public class Scope {

    /**
     * The parameter through which a compiled definition receives the runtime functions, as a
     * record. Programs cannot write this name.
     */
    public static final String RUNTIME_PARAMETER = "$runtime";

    public enum Kind {
        LOCAL, GLOBAL, BUILTIN, RUNTIME
    }

    /**
     * What a name stands for: its kind and type; for BUILTIN the function, for GLOBAL the compiled
     * definition (a function of the runtime record) and the runtime functions it needs.
     */
    public static class Binding {
        private final Kind kind;
        private final Type type;
        private final Object value;
        private final RecordType runtimeNeeds;

        public Binding(Kind kind, Type type, Object value, RecordType runtimeNeeds) {
            this.kind = kind;
            this.type = type;
            this.value = value;
            this.runtimeNeeds = runtimeNeeds;
        }

        public Kind getKind() {
            return kind;
        }

        public Type getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }

    private static class Root {
        private final FunctionHolder functions;
        private final Map<String, Binding> globals;
        private final OpenRecordType runtime;

        Root(FunctionHolder functions, Map<String, Binding> globals, OpenRecordType runtime) {
            this.functions = functions;
            this.globals = globals;
            this.runtime = runtime;
        }
    }

    private final Scope parent;
    private final String name;
    private final Binding binding;
    private final Root root;

    private Scope(Scope parent, String name, Binding binding, Root root) {
        this.parent = parent;
        this.name = name;
        this.binding = binding;
        this.root = root;
    }

    /**
     * A scope with the functions, the global definitions (may be empty) and, when runtime is not
     * null, the runtime functions, whose uses are added to runtime.
     */
    public static Scope newScope(FunctionHolder functions, Map<String, Binding> globals, OpenRecordType runtime) {
        return new Scope(null, null, null, new Root(functions, globals, runtime));
    }

    public Scope bindLocal(String localName, Type type) {
        return new Scope(this, localName, new Binding(Kind.LOCAL, type, null, null), root);
    }

    /**
     * What the name used at line/column stands for.
     *
     * @throws CompilerException when nothing of that name is in scope
     */
    public Binding resolve(String ref, int line, int column) {
        for (Scope s = this; s != null; s = s.parent) {
            if (ref.equals(s.name))
                return s.binding;
        }
        Binding global = root.globals.get(ref);
        if (global != null) {
            // A definition that uses runtime functions passes its runtime record on.
            if (global.runtimeNeeds != null && !global.runtimeNeeds.getFieldTypes().isEmpty()) {
                if (root.runtime == null)
                    throw new CompilerException(AslCompilerMessages.EXTERNAL_UNAVAILABLE, line, column, ref);
                for (RecordType.FieldType f : global.runtimeNeeds.getFieldTypes())
                    root.runtime.require(f.getName(), f.getType());
            }
            return global;
        }
        FunctionDef builtin = root.functions.getFunction(ref);
        if (builtin != null)
            return new Binding(Kind.BUILTIN, builtin.getType(), builtin, null);
        Type runtimeType = root.functions.getRuntimeFunctionType(ref);
        if (runtimeType != null) {
            if (root.runtime == null)
                throw new CompilerException(AslCompilerMessages.EXTERNAL_UNAVAILABLE, line, column, ref);
            root.runtime.require(ref, runtimeType);
            return new Binding(Kind.RUNTIME, runtimeType, null, null);
        }
        throw new CompilerException(AslCompilerMessages.UNKNOWN_NAME, line, column, ref);
    }
}
