/*
 * Holds a categorical field's distribution result; there are no setters, and the fields have
 * package access. The getters hand out the live lists, while clone copies each list and the
 * chi-square test so that the copy can be changed on its own. writeObject and readObject move the
 * seven fields in one fixed order, and equals and hashCode look at only part of them.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The distribution of a categorical field: the weight of each category (indexed by category
 * code), each category's share of the total weight, the median category (the first whose
 * cumulative weight reaches half the total), the modes, the one-sample chi-square test against
 * equal frequencies and, when missing values are treated as a category, their weight.
 */
public class CatUniStat implements ACSerializable, Cloneable {

    private static final long serialVersionUID = -4612394811734565271L;

    double totalWeight = 0.0;
    List<Double> distributions = new ArrayList<Double>();
    List<Double> percentages = new ArrayList<Double>();
    int median = -1;
    List<Integer> modes = new ArrayList<Integer>();
    ChiSquareTest oneSampleChiTest = null;
    double weightOfMissingCategory = MissingValue.getMissing();

    public CatUniStat() {
    }

    public double getTotalWeight() {
        return totalWeight;
    }

    public List<Double> getDistributions() {
        // The list itself is returned, not a copy, so changing it changes this result and, through
        // getNumOfCategories, the category count.
        return distributions;
    }

    public List<Double> getPercentages() {
        return percentages;
    }

    /**
     * The category code of the median, -1 without data.
     */
    public int getMedian() {
        return median;
    }

    public List<Integer> getModes() {
        return modes;
    }

    public ChiSquareTest getOneSampleChiTest() {
        return oneSampleChiTest;
    }

    public double getWeightOfMissingCategory() {
        return weightOfMissingCategory;
    }

    public int getNumOfCategories() {
        // A null list, which clone and equals also allow for, counts as no categories.
        return distributions == null ? 0 : distributions.size();
    }

    @Override
    public CatUniStat clone() {
        CatUniStat copy = new CatUniStat();
        copy.totalWeight = totalWeight;
        // Copying the lists is enough, because their Double and Integer elements are immutable and
        // can be shared; the chi-square test is cloned as well, so the copy shares no mutable
        // state.
        copy.distributions = distributions == null ? null : new ArrayList<Double>(distributions);
        copy.percentages = percentages == null ? null : new ArrayList<Double>(percentages);
        copy.median = median;
        copy.modes = modes == null ? null : new ArrayList<Integer>(modes);
        copy.oneSampleChiTest = oneSampleChiTest == null ? null : oneSampleChiTest.clone();
        copy.weightOfMissingCategory = weightOfMissingCategory;
        return copy;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(totalWeight);
        // The field order here must match readObject exactly, because the stream carries no field
        // names.
        ACSerializationUtils.writeDoubleList(distributions, dataOutput);
        ACSerializationUtils.writeDoubleList(percentages, dataOutput);
        dataOutput.writeInt(median);
        ACSerializationUtils.writeIntList(modes, dataOutput);
        ACSerializationUtils.writeObject(ChiSquareTest.class, oneSampleChiTest, dataOutput);
        dataOutput.writeDouble(weightOfMissingCategory);
    }

    @Override
    public CatUniStat readObject(DataInput dataInput) throws IOException {
        totalWeight = dataInput.readDouble();
        distributions = ACSerializationUtils.readDoubleArrayList(dataInput);
        percentages = ACSerializationUtils.readDoubleArrayList(dataInput);
        median = dataInput.readInt();
        modes = ACSerializationUtils.readIntArrayList(dataInput);
        oneSampleChiTest = ACSerializationUtils.readObject(ChiSquareTest.class, dataInput);
        weightOfMissingCategory = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        long t = Double.doubleToLongBits(totalWeight);
        // Hashes only totalWeight, the distribution and the median, all of which equals also
        // compares, so equal objects get equal hashes.
        return 31 * (31 * (int) (t ^ (t >>> 32)) + (distributions == null ? 0 : distributions.hashCode())) + median;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // instanceof lets a subclass instance equal a CatUniStat, unlike the getClass check in
        // TTest.
        if (!(obj instanceof CatUniStat))
            return false;
        CatUniStat o = (CatUniStat) obj;
        // The percentages and the chi-square test take no part in equality.
        return Double.compare(totalWeight, o.totalWeight) == 0 && median == o.median
                && (distributions == null ? o.distributions == null : distributions.equals(o.distributions))
                && (modes == null ? o.modes == null : modes.equals(o.modes))
                && Double.compare(weightOfMissingCategory, o.weightOfMissingCategory) == 0;
    }

    @Override
    public String toString() {
        // The percentages and the missing-category weight are left out of the text.
        return "CatUniStat [totalWeight=" + totalWeight + ", distributions=" + distributions + ", median=" + median
                + ", modes=" + modes + ", oneSampleChiTest=" + oneSampleChiTest + "]";
    }
}
