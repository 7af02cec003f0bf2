/*
 * Holds four values of any types in public fields that callers set directly, with equals, hashCode
 * and toString built from their current values.
 */
package com.qualara.ac.acbase.tuple;

import java.util.Objects;

/**
 * A mutable 4-tuple with public fields; equals and hashCode compare the current values.
 */
public class Tuple4<A, B, C, D> {
    public A first;
    public B second;
    public C third;
    public D fourth;

    public Tuple4() {
    }

    public Tuple4(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requiring the exact same class keeps equals symmetric if Tuple4 is subclassed.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Tuple4<?, ?, ?, ?> other = (Tuple4<?, ?, ?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second)
                && Objects.equals(third, other.third) && Objects.equals(fourth, other.fourth);
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0; because the hash follows the current values, a tuple used as a
        // map key must not be changed while stored.
        return Objects.hash(first, second, third, fourth);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ", " + fourth + ")";
    }
}
