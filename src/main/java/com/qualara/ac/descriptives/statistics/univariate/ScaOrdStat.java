package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.efbining.Percentile;
import com.qualara.ac.acbase.efbining.PercentileList;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The order statistics of a continuous field: those of com.qualara.ac.acbase.efbining.ScaOrdStat
 * (its bin list, a compressed histogram or the distinct values, its percentiles, quartiles
 * included, and the total weight of the valid values) plus the interquartile mean and range.
 * Approximate order statistics have percentiles with a range (lower, upper); exact ones have
 * lower = upper.
 */
public class ScaOrdStat extends com.qualara.ac.acbase.efbining.ScaOrdStat implements ACSerializable {

    private static final long serialVersionUID = -1079673180314055365L;

    protected InterQuartMean interQuartMean = null;
    protected double interQuartRange = MissingValue.getMissing();

    public ScaOrdStat() {
    }

    public ScaOrdStat(ScaBinList binList, PercentileList percentileList, double totalWeight) {
        super(binList, percentileList, totalWeight);
        this.interQuartRange = percentileList == null ? MissingValue.getMissing() : percentileList.getInterQuartRange();
    }

    /**
     * True when both the bin list and the percentiles are exact; a list not computed counts as
     * exact.
     */
    @Override
    public boolean isExact() {
        return (binList == null || binList.isExact()) && (percentileList == null || percentileList.isExact());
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
        super.writeObject(dataOutput);
        ACSerializationUtils.writeObject(InterQuartMean.class, interQuartMean, dataOutput);
        dataOutput.writeDouble(interQuartRange);
    }

    @Override
    public ScaOrdStat readObject(DataInput dataInput) throws IOException {
        super.readObject(dataInput);
        interQuartMean = ACSerializationUtils.readObject(InterQuartMean.class, dataInput);
        interQuartRange = dataInput.readDouble();
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        ScaOrdStat o = (ScaOrdStat) obj;
        return Double.compare(interQuartRange, o.interQuartRange) == 0
                && (interQuartMean == null ? o.interQuartMean == null : interQuartMean.equals(o.interQuartMean));
    }

    @Override
    public String toString() {
        return "ScaOrdStat [binList=" + binList + ", percentileList=" + percentileList + ", totalWeight="
                + totalWeight + ", interQuartMean=" + interQuartMean + ", interQuartRange=" + interQuartRange + "]";
    }
}
