package com.qualara.ac.aggregate.orderstatistics;

/**
 * A bin of values of one field: the range it covers, the weighted count of the values in it and
 * their weighted mean. Bins order by their minimum; OrderStatisticsBinSet keeps their ranges
 * apart, so no two bins of a set share a minimum.
 */
public class OrderStatisticsBin implements Comparable<OrderStatisticsBin> {
    private double minimum;
    private double maximum;
    private double count;
    private double mean;

    /**
     * A bin holding one value with the given weight.
     */
    public OrderStatisticsBin(double value, double frequency) {
        this.minimum = value;
        this.maximum = value;
        this.count = frequency;
        this.mean = value;
    }

    /**
     * Adds a value with the given weight; the range widens to cover it.
     */
    public void insert(double value, double frequency) {
        double total = count + frequency;
        mean = mean + (value - mean) * (frequency / total);
        count = total;
        minimum = Math.min(minimum, value);
        maximum = Math.max(maximum, value);
    }

    /**
     * Takes in all the values of another bin.
     */
    public void merge(OrderStatisticsBin other) {
        double total = count + other.count;
        mean = (mean * count + other.mean * other.count) / total;
        count = total;
        minimum = Math.min(minimum, other.minimum);
        maximum = Math.max(maximum, other.maximum);
    }

    public double getMinimum() {
        return minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    public double getMean() {
        return mean;
    }

    public double getCount() {
        return count;
    }

    @Override
    public int compareTo(OrderStatisticsBin other) {
        return Double.compare(minimum, other.minimum);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OrderStatisticsBin && compareTo((OrderStatisticsBin) obj) == 0;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(minimum).hashCode();
    }
}
