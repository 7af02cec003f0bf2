package com.qualara.ac.acstem.base;

/**
 * The smallest and largest of a stream of values.
 */
public class MinMaxValues {

    private double min;
    private double max;

    /**
     * @param value the first value
     */
    public MinMaxValues(double value) {
        min = value;
        max = value;
    }

    public MinMaxValues(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public void update(double value) {
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
    }

    public void merge(MinMaxValues other) {
        if (other != null) {
            update(other.min);
            update(other.max);
        }
    }

    /**
     * @return true when all values agree within the tolerance
     */
    public boolean isSame(double tol) {
        return max - min <= tol;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
}
