package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The order statistics of a continuous field: its bin list (a compressed histogram, or the
 * distinct values), its percentiles (quartiles included), the interquartile mean and range and
 * the total weight of the valid values. Approximate order statistics have percentiles with a
 * range (lower, upper); exact ones have lower = upper.
 */
public class ScaOrdStat implements ACSerializable {

    private static final long serialVersionUID = -1079673180314055365L;

    protected ScaBinList binList = null;
    protected PercentileList percentileList = null;
    protected double totalWeight = MissingValue.getMissing();
    protected InterQuartMean interQuartMean = null;
    protected double interQuartRange = MissingValue.getMissing();

    public ScaOrdStat() {
    }

    public ScaOrdStat(ScaBinList binList, PercentileList percentileList, double totalWeight) {
        this.binList = binList;
        this.percentileList = percentileList;
        this.totalWeight = totalWeight;
        this.interQuartRange = percentileList == null ? MissingValue.getMissing() : percentileList.getInterQuartRange();
    }

    /**
     * True when both the bin list and the percentiles are exact.
     */
    public boolean isExact() {
        return (binList == null || binList.isExact()) && (percentileList == null || percentileList.isExact());
    }

    public ScaBinList getBinList() {
        return binList;
    }

    public PercentileList getPercentileList() {
        return percentileList;
    }

    public double getTotalWeight() {
        return totalWeight;
    }

    public InterQuartMean getInterQuartMean() {
        return interQuartMean;
    }

    public double getInterQuartRange() {
        return interQuartRange;
    }

    /**
     * The percentile of the given percentage (0 to 1), or null when it was not computed.
     */
    public Percentile getPercentile(double percentage) {
        if (percentileList != null)
            for (Percentile p : percentileList)
                if (Math.abs(p.getPercentage() - percentage) < 1e-14)
                    return p;
        return null;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        DESerializationUtils.writeScaBinList(binList, dataOutput);
        ACSerializationUtils.writeObject(PercentileList.class, percentileList, dataOutput);
        dataOutput.writeDouble(totalWeight);
        ACSerializationUtils.writeObject(InterQuartMean.class, interQuartMean, dataOutput);
        dataOutput.writeDouble(interQuartRange);
    }

    @Override
    public ScaOrdStat readObject(DataInput dataInput) throws IOException {
        binList = DESerializationUtils.readScaBinList(dataInput, new ScaBinListFactory());
        percentileList = ACSerializationUtils.readObject(PercentileList.class, dataInput);
        totalWeight = dataInput.readDouble();
        interQuartMean = ACSerializationUtils.readObject(InterQuartMean.class, dataInput);
        interQuartRange = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        long t = Double.doubleToLongBits(totalWeight);
        return 31 * (31 * (binList == null ? 0 : binList.hashCode())
                + (percentileList == null ? 0 : percentileList.hashCode())) + (int) (t ^ (t >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ScaOrdStat))
            return false;
        ScaOrdStat o = (ScaOrdStat) obj;
        return (binList == null ? o.binList == null : binList.equals(o.binList))
                && (percentileList == null ? o.percentileList == null : percentileList.equals(o.percentileList))
                && Double.compare(totalWeight, o.totalWeight) == 0
                && Double.compare(interQuartRange, o.interQuartRange) == 0
                && (interQuartMean == null ? o.interQuartMean == null : interQuartMean.equals(o.interQuartMean));
    }

    @Override
    public String toString() {
        return "ScaOrdStat [binList=" + binList + ", percentileList=" + percentileList + ", totalWeight="
                + totalWeight + ", interQuartMean=" + interQuartMean + ", interQuartRange=" + interQuartRange + "]";
    }
}
