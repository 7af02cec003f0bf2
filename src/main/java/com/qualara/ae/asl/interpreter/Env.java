package com.qualara.ae.asl.interpreter;

/**
 * The values of the names in scope while an ASL expression runs: a chain of bindings, innermost
 * first. Binding a name gives a new environment; environments are never changed, so a lambda keeps
 * the one it was created in.
 */
public final class Env {
    public static final Env EMPTY = new Env(null, null, null);

    private final String name;
    private final Object value;
    private final Env parent;

    private Env(String name, Object value, Env parent) {
        this.name = name;
        this.value = value;
        this.parent = parent;
    }

    public Env bind(String name, Object value) {
        return new Env(name, value, this);
    }

    /**
     * The value of the innermost binding of the name. The compiler only lets programs use names in
     * scope, so an unbound name is a bug of the compiler.
     */
    public Object lookup(String name) {
        for (Env e = this; e != EMPTY; e = e.parent) {
            if (e.name.equals(name))
                return e.value;
        }
        throw new IllegalStateException("ASL name not bound at run time: " + name);
    }
}
