/*
 * Holds two values of any types as a pair with public, reassignable fields. Equality and hash code
 * compare both values by equals, with two nulls counting as equal. Clone makes a new pair that
 * shares the same two values.
 */
package com.qualara.utilities.functional;

import java.io.Serializable;

/**
 * An immutable-by-convention pair. The fields are public so callers may read them directly;
 * _1() and _2() return the same values.
 */
public class Tuple2<A, B> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public A first;
    public B second;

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

    @Override
    public Tuple2<A, B> clone() {
        return new Tuple2<A, B>(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Tuple2))
            return false;
        Tuple2<?, ?> o = (Tuple2<?, ?>) obj;
        return (first == null ? o.first == null : first.equals(o.first))
                && (second == null ? o.second == null : second.equals(o.second));
    }

    @Override
    public int hashCode() {
        // Example: values with hash codes 2 and 5 give 31 * 2 + 5 = 67; a null value counts as 0.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
