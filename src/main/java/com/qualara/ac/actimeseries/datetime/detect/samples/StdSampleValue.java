/*
 * Wraps one double as a standard sample value, offered both as a single number and as a
 * one-element array. Ordering, equality and hashing all follow Double.compare and the double's bit
 * pattern, so NaN equals NaN and 0.0 differs from -0.0. readObject overwrites this instance and
 * returns it, reading the eight bytes writeObject wrote.
 */
package com.qualara.ac.actimeseries.datetime.detect.samples;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The sample value of a standard date, time or timestamp field: one time in seconds.
 */
public class StdSampleValue implements SampleValue, Cloneable {

    private static final long serialVersionUID = 6021785516224571903L;

    private double value;

    public StdSampleValue() {
    }

    public StdSampleValue(double value) {
        this.value = value;
    }

    @Override
    public int compareTo(SampleValue o) {
        // Other sample kinds are ranked by their getStdValue; NaN sorts above every other value,
        // and -0.0 below 0.0.
        return Double.compare(value, o.getStdValue());
    }

    @Override
    public ValueType getType() {
        return ValueType.STD;
    }

    @Override
    public double getStdValue() {
        return value;
    }

    @Override
    public void setStdValue(double value) {
        this.value = value;
    }

    /**
     * The value as a one-element array.
     */
    @Override
    public double[] getNonStdValue() {
        return new double[] { value };
    }

    @Override
    public void setNonStdValue(double[] values) {
        // Accepts exactly one element, matching the one-element array getNonStdValue returns.
        if (values == null || values.length != 1)
            throw new IllegalArgumentException("A standard sample value holds exactly one value");
        this.value = values[0];
    }

    @Override
    public Object clone() {
        // Copies through the constructor, so no CloneNotSupportedException can arise.
        return new StdSampleValue(value);
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(value);
    }

    @Override
    public StdSampleValue readObject(DataInput dataInput) throws IOException {
        value = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        long t = Double.doubleToLongBits(value);
        // Folds the 64 bits into 32 as Double.hashCode does.
        return (int) (t ^ (t >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return Double.compare(value, ((StdSampleValue) obj).value) == 0;
    }

    @Override
    public String toString() {
        return "StdSampleValue [value=" + value + "]";
    }
}
