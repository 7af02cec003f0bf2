package com.qualara.ac.acbase.tuple;

/**
 * A mutable pair of ints, usable as a map key (equals and hashCode compare the values). Ordered by
 * first, then second.
 */
public class IIPair implements Comparable<IIPair> {
    public int first;
    public int second;

    public IIPair() {
    }

    public IIPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int compareTo(IIPair other) {
        int c = Integer.compare(first, other.first);
        return c != 0 ? c : Integer.compare(second, other.second);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        IIPair other = (IIPair) obj;
        return first == other.first && second == other.second;
    }

    @Override
    public int hashCode() {
        return 31 * first + second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
