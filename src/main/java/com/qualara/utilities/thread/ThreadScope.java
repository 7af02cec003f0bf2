package com.qualara.utilities.thread;

/**
 * A value bound to the current thread for the duration of a piece of work, e.g. the user a task
 * runs as or the connection it uses. doWith binds a value, runs the work and restores what was
 * bound before (also when the work fails), so scopes nest. Subclasses usually offer a shared
 * instance through a static get().
 */
public class ThreadScope<V> {

    /** Work run inside a scope. */
    public interface Scope<R> {
        R apply();
    }

    /** Work run inside a scope that may throw two kinds of checked exceptions. */
    public interface ScopeEx2<R, E1 extends Throwable, E2 extends Throwable> {
        R apply() throws E1, E2;
    }

    private final ThreadLocal<V> value = new ThreadLocal<V>();

    /**
     * @return the value bound to the current thread, null outside any scope
     */
    public V getValue() {
        return value.get();
    }

    /**
     * @return whether a value is bound to the current thread
     */
    public boolean hasValue() {
        return value.get() != null;
    }

    /**
     * Runs scope with v bound to the current thread.
     *
     * @return the scope's result
     */
    public <R> R doWith(V v, Scope<R> scope) {
        V previous = value.get();
        value.set(v);
        try {
            return scope.apply();
        } finally {
            restore(previous);
        }
    }

    /**
     * Runs scope with v bound to the current thread; its checked exceptions pass through.
     *
     * @return the scope's result
     */
    public <R, E1 extends Throwable, E2 extends Throwable> R doWith(V v, ScopeEx2<R, E1, E2> scope) throws E1, E2 {
        V previous = value.get();
        value.set(v);
        try {
            return scope.apply();
        } finally {
            restore(previous);
        }
    }

    private void restore(V previous) {
        if (previous == null)
            value.remove();
        else
            value.set(previous);
    }
}
