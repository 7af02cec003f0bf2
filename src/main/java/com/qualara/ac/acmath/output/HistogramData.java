package com.qualara.ac.acmath.output;

import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A histogram of a continuous variable: weighted counts of cases in nBins bins between min and
 * max. With uniform bin width the bins are equally wide; otherwise they are equally wide on the
 * log scale (each bin the same ratio wider than the one before), which needs a positive min (else
 * uniform width is used). Values below min count in the first bin, values above max in the last.
 * Histograms of separate data parts with the same bins are merged with {@link #addObjects(List)}.
 */
public class HistogramData {

    private int nBins = 0;
    private double min = 0.0;
    private double max = 0.0;
    private boolean uniformWidth = true;
    /** weighted count per bin */
    private double[] counts = new double[0];
    private double totalFreqWeight = 0.0;

    /**
     * Creates an empty histogram without bins, to be filled by {@link #readObject(DataInput)}.
     */
    public HistogramData() {
    }

    /**
     * Creates a histogram with nBins bins between min and max.
     */
    public HistogramData(int nBins, double min, double max, boolean uniformWidth) {
        this.nBins = Math.max(0, nBins);
        this.min = min;
        this.max = max;
        this.uniformWidth = uniformWidth;
        this.counts = new double[this.nBins];
    }

    private boolean logScale() {
        return !uniformWidth && min > 0.0 && max > min;
    }

    /**
     * @return the bin of value (0 to nBins - 1)
     */
    private int binOf(double value) {
        double pos;
        if (logScale()) {
            pos = value <= min ? 0.0 : (Math.log(value) - Math.log(min)) / (Math.log(max) - Math.log(min));
        } else {
            pos = max > min ? (value - min) / (max - min) : 0.0;
        }
        int bin = (int) Math.floor(pos * nBins);
        return Math.max(0, Math.min(nBins - 1, bin));
    }

    /**
     * Counts one case with value varValue and weight freqWeight.
     *
     * @return false (nothing counted) if the value or weight is missing, the weight is not
     *         positive, or there are no bins
     */
    public boolean updateData(double freqWeight, double varValue) {
        boolean result = nBins > 0 && !MissingValue.isMissing(varValue) && !MissingValue.isMissing(freqWeight)
                && freqWeight > 0.0;
        if (result) {
            counts[binOf(varValue)] += freqWeight;
            totalFreqWeight += freqWeight;
        }
        return result;
    }

    /**
     * Adds the counts of other histograms with the same bins. Null entries are skipped; a
     * histogram without bins takes the bins of the first one merged.
     *
     * @return false if a histogram has other bins (it is not added)
     */
    public boolean addObjects(List<HistogramData> others) {
        boolean result = true;
        for (HistogramData other : others) {
            if (other == null || other == this) {
                continue;
            }
            if (nBins == 0 && totalFreqWeight == 0.0) {
                nBins = other.nBins;
                min = other.min;
                max = other.max;
                uniformWidth = other.uniformWidth;
                counts = new double[nBins];
            }
            if (other.nBins != nBins || other.min != min || other.max != max || other.uniformWidth != uniformWidth) {
                result = false;
                continue;
            }
            for (int i = 0; i < nBins; i++) {
                counts[i] += other.counts[i];
            }
            totalFreqWeight += other.totalFreqWeight;
        }
        return result;
    }

    /** @return the weighted count per bin (the array itself) */
    public double[] getCounts() {
        return counts;
    }

    public double getTotalFreqWeight() {
        return totalFreqWeight;
    }

    /**
     * Writes bins and counts.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(nBins);
        dataOutput.writeDouble(min);
        dataOutput.writeDouble(max);
        dataOutput.writeBoolean(uniformWidth);
        dataOutput.writeDouble(totalFreqWeight);
        for (double c : counts) {
            dataOutput.writeDouble(c);
        }
    }

    /**
     * Reads what {@link #writeObject(DataOutput)} wrote.
     *
     * @return this histogram
     */
    public Object readObject(DataInput dataInput) throws IOException {
        nBins = dataInput.readInt();
        if (nBins < 0) {
            throw new IOException("Invalid number of bins: " + nBins);
        }
        min = dataInput.readDouble();
        max = dataInput.readDouble();
        uniformWidth = dataInput.readBoolean();
        totalFreqWeight = dataInput.readDouble();
        counts = new double[nBins];
        for (int i = 0; i < nBins; i++) {
            counts[i] = dataInput.readDouble();
        }
        return this;
    }

    @Override
    public String toString() {
        return "HistogramData [nBins=" + nBins + ", min=" + min + ", max=" + max + ", uniformWidth=" + uniformWidth
                + ", totalFreqWeight=" + totalFreqWeight + ", counts=" + Arrays.toString(counts) + "]";
    }
}
