package com.qualara.ac.acbase.tuple;

/**
 * A mutable pair of a double and an int (for example a p-value and the row it belongs to).
 */
public class DIPair {
    public double first;
    public int second;

    public DIPair() {
    }

    public DIPair(double first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DIPair other = (DIPair) obj;
        return Double.compare(first, other.first) == 0 && second == other.second;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(first) + second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
