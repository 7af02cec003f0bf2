/*
 * Accumulates six counters for one field: update sorts each value into missing or valid, and
 * invalid values are counted only when the caller calls updateInvalidCount itself. merge combines
 * partial counts from separate passes by adding the counters field by field, so the merge order
 * affects nothing but floating-point rounding. getDerivedStatistics returns the same object, and
 * the share getters derive fractions from the totals. writeObject and readObject move the six
 * counters in one fixed order.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Counts of a field's values: valid, missing (system or user missing) and invalid (outside the
 * valid values), each weighted by the record's frequency weight and unweighted (one per update).
 */
public class CountStat implements MRUnivariateStatistics, ACSerializable {

    private static final long serialVersionUID = -3127391187653440957L;

    /**
     * The weighted counters sum the weights as passed in, with no check on sign or missing value;
     * the unweighted ones add one per call and are kept as doubles.
     */
    protected double weightedValidCount = 0.0;
    protected double weightedMissingCount = 0.0;
    protected double weightedInvalidCount = 0.0;
    protected double unweightedValidCount = 0.0;
    protected double unweightedMissingCount = 0.0;
    protected double unweightedInvalidCount = 0.0;

    public CountStat() {
    }

    public void updateValidCount(double weight) {
        // A zero or negative weight still adds one to the unweighted count, so the weighted and
        // unweighted counters can disagree about what was counted.
        weightedValidCount += weight;
        unweightedValidCount += 1;
    }

    public void updateMissingCount(double weight) {
        weightedMissingCount += weight;
        unweightedMissingCount += 1;
    }

    public void updateInvalidCount(double weight) {
        weightedInvalidCount += weight;
        unweightedInvalidCount += 1;
    }

    /**
     * A missing value counts as missing, any other value as valid.
     */
    @Override
    public void update(double value, double weight) {
        // Never counts a value as invalid; that takes an explicit call to updateInvalidCount.
        if (MissingValue.isMissing(value))
            updateMissingCount(weight);
        else
            updateValidCount(weight);
    }

    public void merge(CountStat other) {
        if (other == null)
            return;
        weightedValidCount += other.weightedValidCount;
        weightedMissingCount += other.weightedMissingCount;
        weightedInvalidCount += other.weightedInvalidCount;
        unweightedValidCount += other.unweightedValidCount;
        unweightedMissingCount += other.unweightedMissingCount;
        unweightedInvalidCount += other.unweightedInvalidCount;
    }

    @Override
    public void merge(MRUnivariateStatistics result) {
        // A result of another type fails with ClassCastException; a null one passes the cast and
        // merge(CountStat) then ignores it.
        merge((CountStat) result);
    }

    @Override
    public void merge(List<? extends MRUnivariateStatistics> mapResults) {
        // Each element goes through the cast in merge(MRUnivariateStatistics), so null elements
        // are skipped, while a null list throws NullPointerException.
        for (MRUnivariateStatistics stat : mapResults)
            merge(stat);
    }

    /**
     * The counts are their own derived statistics.
     */
    @Override
    public CountStat getDerivedStatistics() {
        // Returns this object, not a copy, so later updates or merges also change the returned
        // statistics.
        return this;
    }

    public double getWeightedValidCount() {
        return weightedValidCount;
    }

    public double getWeightedMissingCount() {
        return weightedMissingCount;
    }

    public double getWeightedInvalidCount() {
        return weightedInvalidCount;
    }

    public double getUnweightedValidCount() {
        return unweightedValidCount;
    }

    public double getUnweightedMissingCount() {
        return unweightedMissingCount;
    }

    public double getUnweightedInvalidCount() {
        return unweightedInvalidCount;
    }

    /**
     * Valid, missing and invalid weight together.
     */
    public double getWeightedTotalCount() {
        return weightedValidCount + weightedMissingCount + weightedInvalidCount;
    }

    public double getUnweightedTotalCount() {
        return unweightedValidCount + unweightedMissingCount + unweightedInvalidCount;
    }

    /**
     * The share of the total weight that is missing (0 to 1); missing when nothing was counted.
     */
    public double getWeightedMissingPercentage() {
        double total = getWeightedTotalCount();
        // The total includes invalid weight: with valid 6, missing 2 and invalid 2, the result is
        // 2 / 10 = 0.2. A total of zero or below gives missing instead of a division.
        return total > 0 ? weightedMissingCount / total : MissingValue.getMissing();
    }

    /**
     * The share of the total weight that is valid (0 to 1); missing when nothing was counted.
     */
    public double getWeightedValidPercentage() {
        double total = getWeightedTotalCount();
        // The same example gives 6 / 10 = 0.6; the valid and missing shares add up to 1 only when
        // there is no invalid weight.
        return total > 0 ? weightedValidCount / total : MissingValue.getMissing();
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // readObject reads the counters back in this same order.
        dataOutput.writeDouble(weightedValidCount);
        dataOutput.writeDouble(weightedMissingCount);
        dataOutput.writeDouble(weightedInvalidCount);
        dataOutput.writeDouble(unweightedValidCount);
        dataOutput.writeDouble(unweightedMissingCount);
        dataOutput.writeDouble(unweightedInvalidCount);
    }

    @Override
    public CountStat readObject(DataInput dataInput) throws IOException {
        weightedValidCount = dataInput.readDouble();
        weightedMissingCount = dataInput.readDouble();
        weightedInvalidCount = dataInput.readDouble();
        unweightedValidCount = dataInput.readDouble();
        unweightedMissingCount = dataInput.readDouble();
        unweightedInvalidCount = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Folds each counter's bits in with factor 31, starting from 1, which is the scheme of
        // Arrays.hashCode(double[]), over the same six fields that equals compares.
        for (double d : new double[] { weightedValidCount, weightedMissingCount, weightedInvalidCount,
                unweightedValidCount, unweightedMissingCount, unweightedInvalidCount }) {
            long temp = Double.doubleToLongBits(d);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof CountStat))
            return false;
        CountStat other = (CountStat) obj;
        // Double.compare makes NaN equal to itself and 0.0 unequal to -0.0, matching the bit-based
        // hash.
        return Double.compare(weightedValidCount, other.weightedValidCount) == 0
                && Double.compare(weightedMissingCount, other.weightedMissingCount) == 0
                && Double.compare(weightedInvalidCount, other.weightedInvalidCount) == 0
                && Double.compare(unweightedValidCount, other.unweightedValidCount) == 0
                && Double.compare(unweightedMissingCount, other.unweightedMissingCount) == 0
                && Double.compare(unweightedInvalidCount, other.unweightedInvalidCount) == 0;
    }

    @Override
    public String toString() {
        return "CountStat [weightedValidCount=" + weightedValidCount + ", weightedMissingCount="
                + weightedMissingCount + ", weightedInvalidCount=" + weightedInvalidCount + ", unweightedValidCount="
                + unweightedValidCount + ", unweightedMissingCount=" + unweightedMissingCount
                + ", unweightedInvalidCount=" + unweightedInvalidCount + "]";
    }
}
