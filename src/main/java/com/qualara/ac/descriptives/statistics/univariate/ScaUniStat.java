/*
 * Holds the finished univariate summary of one continuous field as fourteen doubles, a normality
 * test and two outlier counts, and carries them through cloning, binary serialization, equality
 * and hashing. The private values() array fixes one order of the doubles, and writeObject,
 * hashCode and equals all go through it. readObject must read the doubles back in that same order.
 * The two outlier setters let outlier detection attach its counts to a summary that is already
 * computed.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Summary statistics of a continuous field over its valid values, with frequency weights: total
 * weight, mean, harmonic mean (only when every value is positive), minimum, maximum, range,
 * variance and standard deviation (weight - 1 denominator), standard error of the mean,
 * coefficient of variation, skewness and kurtosis with their standard errors, D'Agostino's K^2
 * normality test and, when outliers were counted, the lower and upper outliers. Values that cannot
 * be computed (too little weight, no variation) are missing.
 */
public class ScaUniStat implements ACSerializable, Cloneable {

    private static final long serialVersionUID = -6905453536651683318L;

    /**
     * Weight starts at 0.0 while every other statistic starts missing, so an unread summary
     * reports zero weight and no values.
     */
    protected double weight = 0.0;
    protected double mean = MissingValue.getMissing();
    protected double harmonicMean = MissingValue.getMissing();
    protected double min = MissingValue.getMissing();
    protected double max = MissingValue.getMissing();
    protected double range = MissingValue.getMissing();
    protected double variance = MissingValue.getMissing();
    protected double stdDev = MissingValue.getMissing();
    protected double stdErrMean = MissingValue.getMissing();
    protected double coefVariance = MissingValue.getMissing();
    protected double skewness = MissingValue.getMissing();
    protected double stdErrSkew = MissingValue.getMissing();
    protected double kurtosis = MissingValue.getMissing();
    protected double stdErrKurt = MissingValue.getMissing();
    /**
     * The test and both outliers stay null until set. handleOutliers in FieldUDPBuilder checks the
     * outliers for null before it uses them.
     */
    protected ChiSquareTest dAgostinoK2 = null;
    protected Outlier lowerOutlier = null;
    protected Outlier upperOutlier = null;

    public ScaUniStat() {
    }

    public double getWeight() {
        return weight;
    }

    /**
     * The weighted sum of the values.
     */
    public double getSum() {
        // A missing mean gives a missing sum instead of being multiplied through. Otherwise, for
        // example, mean 2.5 with weight 4 gives 10.
        return MissingValue.isMissing(mean) ? MissingValue.getMissing() : mean * weight;
    }

    public double getMean() {
        return mean;
    }

    public double getHarmonicMean() {
        return harmonicMean;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getRange() {
        return range;
    }

    public double getVariance() {
        return variance;
    }

    public double getStdDev() {
        return stdDev;
    }

    public double getStdErrMean() {
        return stdErrMean;
    }

    public double getCoefVariance() {
        return coefVariance;
    }

    public double getSkewness() {
        return skewness;
    }

    public double getStdErrSkew() {
        return stdErrSkew;
    }

    public double getKurtosis() {
        return kurtosis;
    }

    public double getStdErrKurt() {
        return stdErrKurt;
    }

    public ChiSquareTest getdAgostinoK2() {
        return dAgostinoK2;
    }

    public Outlier getLowerOutlier() {
        return lowerOutlier;
    }

    public Outlier getUpperOutlier() {
        return upperOutlier;
    }

    /**
     * The setters store the given object itself, not a copy, so later changes to it show here too.
     */
    public void setLowerOutlier(Outlier lowerOutlier) {
        this.lowerOutlier = lowerOutlier;
    }

    public void setUpperOutlier(Outlier upperOutlier) {
        this.upperOutlier = upperOutlier;
    }

    @Override
    public ScaUniStat clone() {
        try {
            // super.clone copies the fourteen doubles by value, but the three object fields would
            // still be shared. Each non-null one is cloned, so changing the copy's test or
            // outliers leaves this summary alone.
            ScaUniStat copy = (ScaUniStat) super.clone();
            copy.dAgostinoK2 = dAgostinoK2 == null ? null : dAgostinoK2.clone();
            copy.lowerOutlier = lowerOutlier == null ? null : lowerOutlier.clone();
            copy.upperOutlier = upperOutlier == null ? null : upperOutlier.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here. Wrapping the
            // exception in an unchecked one lets clone declare no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The fourteen doubles are written in values() order, then the three objects. readObject
        // lists the same fields one by one, so a new double must go at the same place in values()
        // and in readObject, or stored data is misread.
        for (double d : values())
            dataOutput.writeDouble(d);
        ACSerializationUtils.writeObject(ChiSquareTest.class, dAgostinoK2, dataOutput);
        ACSerializationUtils.writeObject(Outlier.class, lowerOutlier, dataOutput);
        ACSerializationUtils.writeObject(Outlier.class, upperOutlier, dataOutput);
    }

    @Override
    public ScaUniStat readObject(DataInput dataInput) throws IOException {
        // The order must match values(): weight, mean, harmonic mean, min, max, range, variance,
        // standard deviation, standard error, coefficient of variation, skewness and its error,
        // kurtosis and its error.
        weight = dataInput.readDouble();
        mean = dataInput.readDouble();
        harmonicMean = dataInput.readDouble();
        min = dataInput.readDouble();
        max = dataInput.readDouble();
        range = dataInput.readDouble();
        variance = dataInput.readDouble();
        stdDev = dataInput.readDouble();
        stdErrMean = dataInput.readDouble();
        coefVariance = dataInput.readDouble();
        skewness = dataInput.readDouble();
        stdErrSkew = dataInput.readDouble();
        kurtosis = dataInput.readDouble();
        stdErrKurt = dataInput.readDouble();
        // The three objects follow the doubles, in the order writeObject wrote them.
        dAgostinoK2 = ACSerializationUtils.readObject(ChiSquareTest.class, dataInput);
        lowerOutlier = ACSerializationUtils.readObject(Outlier.class, dataInput);
        upperOutlier = ACSerializationUtils.readObject(Outlier.class, dataInput);
        return this;
    }

    /**
     * Builds a new array on each call. This single list keeps serialization, hashing and equality
     * in step; for example, index 6 is always the variance.
     */
    private double[] values() {
        return new double[] { weight, mean, harmonicMean, min, max, range, variance, stdDev, stdErrMean, coefVariance,
                skewness, stdErrSkew, kurtosis, stdErrKurt };
    }

    @Override
    public int hashCode() {
        // Each double is mixed the way Double.hashCode does and combined with factor 31. Only the
        // doubles are hashed, so summaries that differ only in the test or outliers share a hash,
        // and equals still tells them apart.
        int result = 1;
        for (double d : values()) {
            long t = Double.doubleToLongBits(d);
            result = 31 * result + (int) (t ^ (t >>> 32));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ScaUniStat))
            return false;
        ScaUniStat other = (ScaUniStat) obj;
        // Double.compare is used instead of ==, so two NaN values count as equal and 0.0 differs
        // from -0.0. This matches the bit-based hashCode.
        double[] a = values(), b = other.values();
        for (int i = 0; i < a.length; i++)
            if (Double.compare(a[i], b[i]) != 0)
                return false;
        // The three objects are compared null-safely; two nulls count as equal.
        return (dAgostinoK2 == null ? other.dAgostinoK2 == null : dAgostinoK2.equals(other.dAgostinoK2))
                && (lowerOutlier == null ? other.lowerOutlier == null : lowerOutlier.equals(other.lowerOutlier))
                && (upperOutlier == null ? other.upperOutlier == null : upperOutlier.equals(other.upperOutlier));
    }

    @Override
    public String toString() {
        return "ScaUniStat [weight=" + weight + ", mean=" + mean + ", harmonicMean=" + harmonicMean + ", min=" + min
                + ", max=" + max + ", range=" + range + ", variance=" + variance + ", stdDev=" + stdDev
                + ", stdErrMean=" + stdErrMean + ", coefVariance=" + coefVariance + ", skewness=" + skewness
                + ", stdErrSkew=" + stdErrSkew + ", kurtosis=" + kurtosis + ", stdErrKurt=" + stdErrKurt
                + ", dAgostinoK2=" + dAgostinoK2 + ", lowerOutlier=" + lowerOutlier + ", upperOutlier="
                + upperOutlier + "]";
    }
}
