package com.qualara.ae.asl.compiler;

import com.qualara.ae.asl.compiler.types.BoolType;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.NumberType;
import com.qualara.ae.asl.compiler.types.RealType;
import com.qualara.ae.asl.compiler.types.StringType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.functions.IsNullFunction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The functions an ASL program may call by name besides its own definitions. There are two kinds:
 * <ul>
 * <li>built-in functions, whose implementation is here (isNull);</li>
 * <li>runtime functions, of which only the name and type are known when compiling; their
 * implementations are handed to each compiled definition when it is set to work (see AslCompiler):
 * isUserMissing (string => bool: whether the named field of the current record holds one of its
 * user-defined missing values) and random (number => real: a uniform random number in [0, n)).</li>
 * </ul>
 */
public class FunctionHolder {
    private final Map<String, FunctionDef> functions = new LinkedHashMap<String, FunctionDef>();
    private final Map<String, Type> runtimeFunctions = new LinkedHashMap<String, Type>();

    public FunctionHolder() {
        functions.put("isNull", new IsNullFunction());
        runtimeFunctions.put("isUserMissing", new FunctionType(StringType.get(), BoolType.get()));
        runtimeFunctions.put("random", new FunctionType(NumberType.get(), RealType.get()));
    }

    /**
     * The built-in function with the name, or null.
     */
    public FunctionDef getFunction(String name) {
        return functions.get(name);
    }

    /**
     * The type of the runtime function with the name, or null when there is none.
     */
    public Type getRuntimeFunctionType(String name) {
        return runtimeFunctions.get(name);
    }
}
