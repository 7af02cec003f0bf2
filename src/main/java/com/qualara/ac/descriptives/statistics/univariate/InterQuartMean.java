/*
 * Keeps a running weighted mean and its total weight. update folds in one value at a time, and
 * merge folds in another result as a single value carrying that result's weight, which yields the
 * pooled mean of both. The two doubles are written and read in the order mean, weight.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The interquartile mean: the weighted mean of the values between the first and the third
 * quartile, built up value by value (or bin by bin, value = bin mean).
 */
public class InterQuartMean implements ACSerializable, Cloneable {

    private static final long serialVersionUID = -3950233413312000452L;

    private double mean = 0.0;
    private double weight = 0.0;

    public InterQuartMean() {
    }

    public InterQuartMean(double mean, double weight) {
        this.mean = mean;
        this.weight = weight;
    }

    public void update(double value, double w) {
        // A NaN weight also fails the w > 0 test and is skipped.
        if (MissingValue.isMissing(value) || !(w > 0))
            return;
        weight += w;
        // Moves the mean toward value by its share of the new weight: mean 2 at weight 1 plus
        // value 5 at weight 2 gives weight 3 and 2 + 2 * 3 / 3 = 4, the same as (2 + 10) / 3.
        mean += w * (value - mean) / weight;
    }

    public void merge(InterQuartMean other) {
        // An empty other is skipped by the weight check in update, so its stored mean of 0 never
        // counts.
        if (other != null)
            update(other.mean, other.weight);
    }

    /**
     * The mean; missing while no weight was added.
     */
    public double getMean() {
        return weight > 0 ? mean : MissingValue.getMissing();
    }

    public double getWeight() {
        return weight;
    }

    @Override
    public InterQuartMean clone() {
        return new InterQuartMean(mean, weight);
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(mean);
        dataOutput.writeDouble(weight);
    }

    @Override
    public InterQuartMean readObject(DataInput dataInput) throws IOException {
        mean = dataInput.readDouble();
        weight = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        long a = Double.doubleToLongBits(mean), b = Double.doubleToLongBits(weight);
        return 31 * (int) (a ^ (a >>> 32)) + (int) (b ^ (b >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        InterQuartMean o = (InterQuartMean) obj;
        return Double.compare(mean, o.mean) == 0 && Double.compare(weight, o.weight) == 0;
    }

    @Override
    public String toString() {
        return "InterQuartMean [mean=" + mean + ", weight=" + weight + "]";
    }
}
