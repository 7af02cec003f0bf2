/*
 * Holds three values of any types in public fields that callers set directly, with equals,
 * hashCode and toString built from the current values and a shallow clone that copies only the
 * references.
 */
package com.qualara.ac.acbase.tuple;

import java.util.Objects;

/**
 * A mutable triple with public fields; equals and hashCode compare the current values.
 */
public class Tuple3<A, B, C> implements Cloneable {
    public A first;
    public B second;
    public C third;

    public Tuple3() {
    }

    public Tuple3(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A _1() {
        return first;
    }

    public B _2() {
        return second;
    }

    public C _3() {
        return third;
    }

    /**
     * A new tuple holding the same values (the values themselves are not copied).
     */
    @Override
    @SuppressWarnings("unchecked")
    public Tuple3<A, B, C> clone() {
        // Object.clone throws only for classes that do not implement Cloneable, and this one does,
        // so the checked exception is rewrapped as unchecked rather than declared.
        try {
            return (Tuple3<A, B, C>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain Tuple3, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Tuple3<?, ?, ?> other = (Tuple3<?, ?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second)
                && Objects.equals(third, other.third);
    }

    @Override
    public int hashCode() {
        // Objects.hash treats null fields as 0, so (null, null, null) hashes alike on every run;
        // changing a field changes the hash, so a tuple stored in a hash map must stay unchanged.
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
