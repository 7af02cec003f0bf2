package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings of EqualFreqBinning: into how many equal-frequency bins the data is cut, how many bins
 * the histogram keeps while it is built (maxNumOfBins, plus maxNumOfCachedBins before a map-side
 * compression), how many bins remain after the final reduce (maxNumOfClusters), the fraction of
 * bins at either end treated as tails (compressRangeThreshold) and the percentiles tracked.
 */
public class EFBiningSettings implements ACSerializable {

    /** Four bins, whose cut points are the quartiles. */
    private static final int DEFAULT_NUM_OF_EFBININGS = 4;

    private static final int DEFAULT_MAX_NUM_OF_BINS = 100;

    private static final int DEFAULT_MAX_NUM_OF_CACHED_BINS = 100;

    private static final int DEFAULT_MAX_NUM_OF_CLUSTERS = 100;

    private static final double DEFAULT_COMPRESS_RANGE_THRESHOLD = 0.05;

    private int numOfEFbinings;

    private int maxNumOfBins = DEFAULT_MAX_NUM_OF_BINS;

    private int maxNumOfCachedBins = DEFAULT_MAX_NUM_OF_CACHED_BINS;

    private int maxNumOfClusters = DEFAULT_MAX_NUM_OF_CLUSTERS;

    private double compressRangeThreshold = DEFAULT_COMPRESS_RANGE_THRESHOLD;

    /** The cut points of the equal-frequency bins, as fractions: 1/n, 2/n ... (n-1)/n. */
    private List<Double> percentages4EFBinning;

    /** Every fraction tracked: the cut points and the quartiles, ascending. */
    private List<Double> percentages;

    public EFBiningSettings() {
        this(DEFAULT_NUM_OF_EFBININGS);
    }

    public EFBiningSettings(int numOfEFbinings) {
        if (numOfEFbinings < 1) {
            throw new IllegalArgumentException("Number of equal-frequency bins < 1: " + numOfEFbinings);
        }
        this.numOfEFbinings = numOfEFbinings;
        initPercentages();
    }

    private void initPercentages() {
        percentages4EFBinning = new ArrayList<Double>(numOfEFbinings);
        for (int k = 1; k < numOfEFbinings; k++) {
            percentages4EFBinning.add((double) k / numOfEFbinings);
        }
        percentages = new ArrayList<Double>(percentages4EFBinning);
        for (double quartile : new double[] { 0.25, 0.5, 0.75 }) {
            boolean present = false;
            for (Double p : percentages) {
                if (Math.abs(p - quartile) < 1e-14) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                percentages.add(quartile);
            }
        }
        Collections.sort(percentages);
    }

    public int getMaxNumOfBins() {
        return maxNumOfBins;
    }

    public int getMaxNumOfCachedBins() {
        return maxNumOfCachedBins;
    }

    public int getMaxNumOfClusters() {
        return maxNumOfClusters;
    }

    public double getCompressRangeThreshold() {
        return compressRangeThreshold;
    }

    public List<Double> getPercentages() {
        return percentages;
    }

    public List<Double> getPercentages4EFBinning() {
        return percentages4EFBinning;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(numOfEFbinings);
        dataOutput.writeInt(maxNumOfBins);
        dataOutput.writeInt(maxNumOfCachedBins);
        dataOutput.writeInt(maxNumOfClusters);
        dataOutput.writeDouble(compressRangeThreshold);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        numOfEFbinings = dataInput.readInt();
        maxNumOfBins = dataInput.readInt();
        maxNumOfCachedBins = dataInput.readInt();
        maxNumOfClusters = dataInput.readInt();
        compressRangeThreshold = dataInput.readDouble();
        if (numOfEFbinings < 1) {
            throw new IOException("Invalid number of equal-frequency bins: " + numOfEFbinings);
        }
        initPercentages();
        return this;
    }

    @Override
    public String toString() {
        return "EFBiningSettings [numOfEFbinings=" + numOfEFbinings + ", maxNumOfBins=" + maxNumOfBins
                + ", maxNumOfCachedBins=" + maxNumOfCachedBins + ", maxNumOfClusters=" + maxNumOfClusters
                + ", compressRangeThreshold=" + compressRangeThreshold + "]";
    }
}
