/*
 * Holds three values of any types with public, reassignable fields. Equality compares all three by
 * equals, with two nulls counting as equal, and the hash code folds the three values in order.
 */
package com.qualara.utilities.functional;

import java.io.Serializable;

/**
 * A triple with public fields; _1(), _2() and _3() return the same values.
 */
public class Tuple3<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;

    public A first;
    public B second;
    public C third;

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Tuple3))
            return false;
        Tuple3<?, ?, ?> o = (Tuple3<?, ?, ?>) obj;
        return (first == null ? o.first == null : first.equals(o.first))
                && (second == null ? o.second == null : second.equals(o.second))
                && (third == null ? o.third == null : third.equals(o.third));
    }

    @Override
    public int hashCode() {
        int h = first == null ? 0 : first.hashCode();
        h = 31 * h + (second == null ? 0 : second.hashCode());
        // Example: hash codes 1, 2 and 3 give h = 1, then 31 * 1 + 2 = 33, then 31 * 33 + 3 =
        // 1026; a null value counts as 0.
        return 31 * h + (third == null ? 0 : third.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
