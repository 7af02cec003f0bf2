package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.exception.CompilerException;
import com.qualara.ae.asl.exception.TypeMismatch;
import com.qualara.ae.asl.interpreter.Env;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * A piece of an ASL program as the parser builds it: an expression or a definition, with the place
 * it was written at. check() works out its type in a scope (narrowing inference variables and
 * throwing CompilerException or TypeMismatch when the program is wrong); resolveTypes() then fixes
 * the types found; evaluate() computes its value in an environment.
 */
public abstract class Term {
    private final int line;
    private final int column;
    protected Type type;

    protected Term(int line, int column) {
        this.line = line;
        this.column = column;
    }

    /**
     * The type check() found, null before it ran.
     */
    public Type getType() {
        return type;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Works out, sets and returns the type of this term with the names of the scope.
     */
    public abstract Type check(Scope scope);

    /**
     * The value of this (checked) term: Long, Double, String, Boolean, LocalDate, LocalTime,
     * LocalDateTime, Code, a FunctionDef, a RecordData, an Object[] tuple, or null for a missing
     * value.
     */
    public abstract Object evaluate(Env env);

    /**
     * Replaces inference variables in the types of this term and the terms in it by what was
     * inferred for them.
     */
    public void resolveTypes() {
        if (type != null)
            type = type.resolve();
        for (Term t : getSubTerms())
            t.resolveTypes();
    }

    /**
     * The terms directly inside this one.
     */
    protected Term[] getSubTerms() {
        return new Term[0];
    }

    /**
     * An error about this term; the message's first two parameters are its line and column.
     */
    protected CompilerException error(LocMsgId msgId, Object... params) {
        return new CompilerException(msgId, at(params));
    }

    /**
     * A type error about this term; the message's first two parameters are its line and column.
     */
    protected TypeMismatch mismatch(LocMsgId msgId, Object... params) {
        return new TypeMismatch(msgId, at(params));
    }

    private Object[] at(Object[] params) {
        Object[] all = new Object[params.length + 2];
        all[0] = Integer.valueOf(line);
        all[1] = Integer.valueOf(column);
        System.arraycopy(params, 0, all, 2, params.length);
        return all;
    }
}
