package com.qualara.ac.acbase.tuple;

import java.util.Objects;

/**
 * A mutable pair. The fields are public so algorithms can update them in place; equals and
 * hashCode compare the current values, so a tuple used as a map key must not be changed while it
 * is in the map (store a clone instead).
 */
public class Tuple2<A, B> implements Cloneable {
    public A first;
    public B second;

    public Tuple2() {
    }

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A _1() {
        return first;
    }

    public B _2() {
        return second;
    }

    /**
     * A new tuple holding the same two values (the values themselves are not copied).
     */
    @Override
    @SuppressWarnings("unchecked")
    public Tuple2<A, B> clone() {
        try {
            return (Tuple2<A, B>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Tuple2<?, ?> other = (Tuple2<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(first) + Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
