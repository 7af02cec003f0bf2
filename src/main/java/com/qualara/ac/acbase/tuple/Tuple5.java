/*
 * Holds five values of any types in public fields that callers set directly, with equals, hashCode
 * and toString built from their current values.
 */
package com.qualara.ac.acbase.tuple;

import java.util.Objects;

/**
 * A mutable 5-tuple with public fields; equals and hashCode compare the current values.
 */
public class Tuple5<A, B, C, D, E> {
    public A first;
    public B second;
    public C third;
    public D fourth;
    public E fifth;

    public Tuple5() {
    }

    public Tuple5(A first, B second, C third, D fourth, E fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only an object of exactly this class can be equal, so a subclass instance is never equal
        // to a Tuple5 and equals stays symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Tuple5<?, ?, ?, ?, ?> other = (Tuple5<?, ?, ?, ?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second)
                && Objects.equals(third, other.third) && Objects.equals(fourth, other.fourth)
                && Objects.equals(fifth, other.fifth);
    }

    @Override
    public int hashCode() {
        // Objects.hash folds the five values in field order, with null counted as 0, so tuples
        // that are equal under equals get the same hash.
        return Objects.hash(first, second, third, fourth, fifth);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ", " + fourth + ", " + fifth + ")";
    }
}
