/*
 * Sorting and equality both go through compareTo, so pairs that sort together also count as equal.
 * The hash mixes the two fields with a multiplier of 31.
 */
package com.qualara.ac.acbase.tuple;

/**
 * A mutable pair of doubles, ordered by first, then second (Double.compare order). equals and
 * hashCode follow the same comparison.
 */
public class DDPair implements Comparable<DDPair> {
    public double first;
    public double second;

    public DDPair() {
    }

    public DDPair(double first, double second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int compareTo(DDPair other) {
        int c = Double.compare(first, other.first);
        // Double.compare ranks -0.0 below 0.0 and NaN above every number, so (-0.0, 1.0) sorts
        // before (0.0, 1.0) and is not equal to it.
        return c != 0 ? c : Double.compare(second, other.second);
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return compareTo((DDPair) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Double.hashCode follows the same bits Double.compare treats as equal, so equal pairs
        // always hash alike.
        return 31 * Double.hashCode(first) + Double.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
