/*
 * Checks and evaluates each member in order. It builds a TupleType of the member types and an
 * Object[] of the member values, with each one at its member's position.
 */
package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.types.TupleType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.interpreter.Env;

/**
 * "(a, b, ...)": several values as one, an Object[] at run time.
 */
public class Tuple extends Term {
    private final Term[] members;

    public Tuple(int line, int column, Term[] members) {
        super(line, column);
        // Copying the array here, and in getMembers and getSubTerms, keeps callers from changing
        // the members after construction.
        this.members = members.clone();
    }

    public Term[] getMembers() {
        return members.clone();
    }

    @Override
    public Type check(Scope scope) {
        Type[] types = new Type[members.length];
        // The first member that fails to check stops the whole check with its own error.
        for (int i = 0; i < members.length; i++)
            types[i] = members[i].check(scope);
        type = new TupleType(types);
        return type;
    }

    @Override
    public Object evaluate(Env env) {
        Object[] values = new Object[members.length];
        // An empty tuple gives an empty array, and a missing member leaves null in its slot.
        for (int i = 0; i < members.length; i++)
            values[i] = members[i].evaluate(env);
        return values;
    }

    @Override
    protected Term[] getSubTerms() {
        return members.clone();
    }
}
