/*
 * Holds one category's weight, mean and variance. It is filled by the constructor or by readObject
 * and serialized as three doubles in that order.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Weight, mean and variance (weight - 1 denominator) of a continuous field within one category of
 * a categorical field. The variance is missing for a weight of 1 or less.
 */
public class UniStatByCat implements ACSerializable {

    private static final long serialVersionUID = -5204411536386000235L;

    private double weight = 0.0;
    /**
     * A default holder has weight 0 and missing mean and variance, so it reports no statistics.
     */
    private double mean = MissingValue.getMissing();
    private double variance = MissingValue.getMissing();

    public UniStatByCat() {
    }

    public UniStatByCat(double weight, double mean, double variance) {
        this.weight = weight;
        this.mean = mean;
        this.variance = variance;
    }

    public double getWeight() {
        return weight;
    }

    public double getMean() {
        return mean;
    }

    public double getVariance() {
        return variance;
    }

    public double getStdDev() {
        // A missing variance is passed through as is instead of being square-rooted.
        return MissingValue.isMissing(variance) ? variance : Math.sqrt(variance);
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Same order as readObject.
        dataOutput.writeDouble(weight);
        dataOutput.writeDouble(mean);
        dataOutput.writeDouble(variance);
    }

    @Override
    public UniStatByCat readObject(DataInput dataInput) throws IOException {
        weight = dataInput.readDouble();
        mean = dataInput.readDouble();
        variance = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        // Mixes each double's bit pattern as Double.hashCode does, consistent with equals.
        int result = 1;
        for (double d : new double[] { weight, mean, variance }) {
            long t = Double.doubleToLongBits(d);
            result = 31 * result + (int) (t ^ (t >>> 32));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        UniStatByCat o = (UniStatByCat) obj;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, in line
        // with the bit-based hashCode.
        return Double.compare(weight, o.weight) == 0 && Double.compare(mean, o.mean) == 0
                && Double.compare(variance, o.variance) == 0;
    }

    @Override
    public String toString() {
        return "UniStatByCat [weight=" + weight + ", mean=" + mean + ", variance=" + variance + "]";
    }
}
