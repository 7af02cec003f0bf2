/*
 * Collects, for one percentile interval, the weight of values below it and the values inside it,
 * held either exactly or in sub-bins. update sends a value below lower into a running weight and
 * mean. A value inside goes to the distinct-value map until that map grows past the map-side
 * limit; then toBinned spreads it into sub-bins and empties it. merge adds another mapper's bin
 * for the same interval and switches to sub-bins as soon as either side has them. writeObject and
 * readObject carry whichever form is active, marked by a flag.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The data of one percentile interval [lower, upper] in the exact order statistics pass, plus the
 * weight and mean of the values below the interval (and above the previous interval), so that
 * walking the bins in order gives the cumulative weight of every value.
 * <p>
 * Values inside the interval are kept as distinct values with their weights while there are at
 * most maxNumOfDistinctValuesInMap of them on the map side (maxNumOfDistinctValuesInRed after
 * merging); beyond that the interval is cut into that many equal-width sub-bins holding weight
 * and mean, and the percentile is then known to the width of one sub-bin.
 */
public class PercentileBin implements ACSerializable {

    private static final long serialVersionUID = -1427051745311000935L;

    private double lower;
    private double upper;
    private int maxNumOfDistinctValuesInMap;
    private int maxNumOfDistinctValuesInRed;

    /**
     * The running weight and mean of all values added below lower.
     */
    private double lowerWeight = 0.0;
    private double lowerMean = 0.0;

    /**
     * Only one form is active at a time: binnedMeans is null while the distinct values are in use.
     * The TreeMap keeps keys ascending, which getSortedDistinctValues and toBinned rely on.
     */
    private TreeMap<Double, Double> distinctValues = new TreeMap<Double, Double>();
    private double[] binnedMeans = null;
    private double[] binnedWeights = null;

    public PercentileBin() {
        // Empty interval [0, 0] with limits of 1000 distinct values on the map side and 100000
        // after merging.
        this(0, 0, 1000, 100000);
    }

    public PercentileBin(double lower, double upper, int maxNumOfDistinctValuesInMap, int maxNumOfDistinctValuesInRed) {
        this.lower = lower;
        this.upper = upper;
        // Limits are raised to at least 1 so toBinned always creates at least one sub-bin for
        // subBin to index.
        this.maxNumOfDistinctValuesInMap = Math.max(1, maxNumOfDistinctValuesInMap);
        this.maxNumOfDistinctValuesInRed = Math.max(1, maxNumOfDistinctValuesInRed);
    }

    /**
     * Adds a value not above upper: values below lower count into the weight below the interval.
     */
    public void update(double value, double weight) {
        if (MissingValue.isMissing(value) || !(weight > 0))
            return;
        if (value < lower) {
            lowerWeight += weight;
            // Incremental weighted mean. Example: a mean of 2 at weight 1, plus the value 5 at
            // weight 2, gives weight 3 and mean 2 + 2·3/3 = 4.
            lowerMean += weight * (value - lowerMean) / lowerWeight;
        } else if (binnedMeans != null) {
            addBinned(value, weight);
        } else {
            Double w = distinctValues.get(value);
            distinctValues.put(value, w == null ? weight : w + weight);
            // Switches once the limit is exceeded, that is at limit + 1 distinct values.
            if (distinctValues.size() > maxNumOfDistinctValuesInMap)
                toBinned(maxNumOfDistinctValuesInMap);
        }
    }

    private int subBin(double value) {
        int n = binnedMeans.length;
        // A zero-width interval puts every value in sub-bin 0 and avoids dividing by zero.
        if (!(upper > lower))
            return 0;
        // Example: lower 0, upper 10, 4 sub-bins. The value 7 gives 2.8 and goes to sub-bin 2. The
        // value 10 gives 4, which is clamped to 3, so the upper bound stays in range.
        int k = (int) ((value - lower) / (upper - lower) * n);
        return Math.max(0, Math.min(n - 1, k));
    }

    private void addBinned(double value, double weight) {
        int k = subBin(value);
        binnedWeights[k] += weight;
        binnedMeans[k] += weight * (value - binnedMeans[k]) / binnedWeights[k];
    }

    private void toBinned(int numOfBins) {
        binnedMeans = new double[numOfBins];
        binnedWeights = new double[numOfBins];
        // Each distinct value moves with its whole weight, in ascending order.
        for (Map.Entry<Double, Double> e : distinctValues.entrySet())
            addBinned(e.getKey(), e.getValue());
        // Cleared so only the binned form remains.
        distinctValues.clear();
    }

    /**
     * Adds the data of the same interval from another mapper.
     */
    public void merge(PercentileBin other) {
        if (other == null)
            return;
        // The guard keeps the mean update from dividing by zero when both weights are zero.
        if (other.lowerWeight > 0) {
            lowerWeight += other.lowerWeight;
            lowerMean += other.lowerWeight * (other.lowerMean - lowerMean) / lowerWeight;
        }
        // This side takes the other's sub-bin count so the two arrays line up index for index.
        if (other.binnedMeans != null && binnedMeans == null)
            toBinned(other.binnedMeans.length);
        if (binnedMeans != null) {
            // With equal counts, weights add per sub-bin and means combine as weighted averages.
            if (other.binnedMeans != null && other.binnedMeans.length == binnedMeans.length) {
                for (int k = 0; k < binnedMeans.length; k++) {
                    if (other.binnedWeights[k] > 0) {
                        binnedWeights[k] += other.binnedWeights[k];
                        binnedMeans[k] += other.binnedWeights[k] * (other.binnedMeans[k] - binnedMeans[k])
                                / binnedWeights[k];
                    }
                }
            } else if (other.binnedMeans != null) {
                // With different counts, each of the other's sub-bins is re-placed as a single
                // value at its mean.
                for (int k = 0; k < other.binnedMeans.length; k++)
                    if (other.binnedWeights[k] > 0)
                        addBinned(other.binnedMeans[k], other.binnedWeights[k]);
            } else {
                // The other side is still exact, so its distinct values go into this side's
                // sub-bins.
                for (Map.Entry<Double, Double> e : other.distinctValues.entrySet())
                    addBinned(e.getKey(), e.getValue());
            }
        } else {
            for (Map.Entry<Double, Double> e : other.distinctValues.entrySet()) {
                Double w = distinctValues.get(e.getKey());
                distinctValues.put(e.getKey(), w == null ? e.getValue() : w + e.getValue());
            }
            // Past the reduce-side limit, the merged values are cut into
            // maxNumOfDistinctValuesInMap sub-bins.
            if (distinctValues.size() > maxNumOfDistinctValuesInRed)
                toBinned(maxNumOfDistinctValuesInMap);
        }
    }

    public double getLower() {
        return lower;
    }

    public double getUpper() {
        return upper;
    }

    public double getLowerWeight() {
        return lowerWeight;
    }

    public double getLowerMean() {
        return lowerMean;
    }

    /**
     * True when the interval holds equal-width sub-bins instead of distinct values.
     */
    public boolean isBinned() {
        return binnedMeans != null;
    }

    /**
     * The distinct values in ascending order with their weights.
     */
    public Iterable<Map.Entry<Double, Double>> getSortedDistinctValues() {
        // The result is a view of the internal map, so later updates show through. It is empty
        // once the interval is binned.
        return distinctValues.entrySet();
    }

    public double[] getBinnedMeans() {
        // Null while the interval still holds distinct values, and the same for getBinnedWeights.
        return binnedMeans;
    }

    public double[] getBinnedWeights() {
        return binnedWeights;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        out.writeDouble(lower);
        out.writeDouble(upper);
        out.writeInt(maxNumOfDistinctValuesInMap);
        out.writeInt(maxNumOfDistinctValuesInRed);
        out.writeDouble(lowerWeight);
        out.writeDouble(lowerMean);
        // The flag tells readObject which form follows: a count, then (mean, weight) or (value,
        // weight) pairs.
        out.writeBoolean(binnedMeans != null);
        if (binnedMeans != null) {
            out.writeInt(binnedMeans.length);
            for (int k = 0; k < binnedMeans.length; k++) {
                out.writeDouble(binnedMeans[k]);
                out.writeDouble(binnedWeights[k]);
            }
        } else {
            out.writeInt(distinctValues.size());
            for (Map.Entry<Double, Double> e : distinctValues.entrySet()) {
                out.writeDouble(e.getKey());
                out.writeDouble(e.getValue());
            }
        }
    }

    @Override
    public PercentileBin readObject(DataInput in) throws IOException {
        lower = in.readDouble();
        upper = in.readDouble();
        maxNumOfDistinctValuesInMap = in.readInt();
        maxNumOfDistinctValuesInRed = in.readInt();
        lowerWeight = in.readDouble();
        lowerMean = in.readDouble();
        // State is reset first so nothing from this object's earlier contents survives.
        distinctValues = new TreeMap<Double, Double>();
        binnedMeans = null;
        binnedWeights = null;
        if (in.readBoolean()) {
            int n = in.readInt();
            // A negative count is rejected before any array is allocated.
            if (n < 0)
                throw new IOException("Invalid size: " + n);
            binnedMeans = new double[n];
            binnedWeights = new double[n];
            for (int k = 0; k < n; k++) {
                binnedMeans[k] = in.readDouble();
                binnedWeights[k] = in.readDouble();
            }
        } else {
            int n = in.readInt();
            if (n < 0)
                throw new IOException("Invalid size: " + n);
            for (int k = 0; k < n; k++)
                distinctValues.put(in.readDouble(), in.readDouble());
        }
        return this;
    }

    @Override
    public int hashCode() {
        long a = Double.doubleToLongBits(lower), b = Double.doubleToLongBits(upper);
        return 31 * (31 * (int) (a ^ (a >>> 32)) + (int) (b ^ (b >>> 32))) + distinctValues.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        PercentileBin o = (PercentileBin) obj;
        // Arrays.equals treats two null arrays as equal, so two exact bins compare by their maps
        // alone.
        return Double.compare(lower, o.lower) == 0 && Double.compare(upper, o.upper) == 0
                && Double.compare(lowerWeight, o.lowerWeight) == 0 && distinctValues.equals(o.distinctValues)
                && java.util.Arrays.equals(binnedMeans, o.binnedMeans)
                && java.util.Arrays.equals(binnedWeights, o.binnedWeights);
    }

    @Override
    public String toString() {
        return "PercentileBin [lower=" + lower + ", upper=" + upper + ", lowerWeight=" + lowerWeight
                + ", distinctValues=" + distinctValues.size() + ", binned=" + isBinned() + "]";
    }
}
