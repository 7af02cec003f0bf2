package com.qualara.ac.acbase.collections;

import java.util.Arrays;
import java.util.List;

/**
 * A growable array of primitive doubles, the double counterpart of IntArray.
 */
public class DoubleArray {

    private double[] array;

    private int size;

    public DoubleArray() {
        this(10);
    }

    public DoubleArray(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Negative capacity: " + capacity);
        }
        array = new double[capacity];
    }

    /**
     * Holds the values of the list in list order; the list must not contain null.
     */
    public DoubleArray(List<Double> values) {
        this(values.size());
        for (Double value : values) {
            add(value.doubleValue());
        }
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > array.length) {
            array = Arrays.copyOf(array, Math.max(minCapacity, array.length * 2 + 1));
        }
    }

    /**
     * Appends the value at the end.
     */
    public boolean add(double value) {
        ensureCapacity(size + 1);
        array[size++] = value;
        return true;
    }

    public double get(int location) {
        checkIndex(location);
        return array[location];
    }

    /**
     * Replaces the value at location and returns the one it held.
     */
    public double set(int location, double value) {
        checkIndex(location);
        double old = array[location];
        array[location] = value;
        return old;
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    /**
     * Makes the array n long: new places hold 0.0, places beyond n are dropped.
     */
    public void resize(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Negative size: " + n);
        }
        ensureCapacity(n);
        if (n > size) {
            Arrays.fill(array, size, n, 0.0);
        }
        size = n;
    }

    /**
     * A copy of the values.
     */
    public double[] toArray() {
        return Arrays.copyOf(array, size);
    }

    private void checkIndex(int location) {
        if (location < 0 || location >= size) {
            throw new IndexOutOfBoundsException("Index: " + location + ", Size: " + size);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
