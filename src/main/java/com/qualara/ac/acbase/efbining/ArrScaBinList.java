package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.tuple.Tuple2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A ScaBinList held in an array list.
 */
public class ArrScaBinList implements ScaBinList, Cloneable {

    private static final int DEFAULT_CAPACITY = 200;

    private ArrayList<ScaBin> bins;

    /**
     * Set when the bins were refilled from the data with fixed bounds (the descriptives
     * MRExactOrdStat sets it directly); a discrete list is exact without it.
     */
    public boolean isExact = false;

    public ArrScaBinList() {
        this(DEFAULT_CAPACITY);
    }

    public ArrScaBinList(int initialCapacity) {
        bins = new ArrayList<ScaBin>(Math.max(0, Math.min(initialCapacity, 100000)));
    }

    /**
     * The index of the first bin whose upper bound is not below the value (size when none).
     */
    private int firstNotBelow(double value) {
        int low = 0;
        int high = bins.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (bins.get(mid).upper < value) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    @Override
    public void update(double value, double weight) {
        int pos = firstNotBelow(value);
        if (pos < bins.size() && bins.get(pos).contains(value)) {
            bins.get(pos).update(value, weight);
        } else {
            bins.add(pos, new ScaBin(value, weight));
        }
    }

    @Override
    public int size() {
        return bins.size();
    }

    @Override
    public ScaBin get(int index) {
        return bins.get(index);
    }

    @Override
    public void pushBack(ScaBin bin) {
        bins.add(bin);
    }

    @Override
    public ScaBin pop() {
        return bins.remove(0);
    }

    @Override
    public void handleOverlapAndGap(double mergeThreshold) {
        int n = bins.size();
        if (n < 2) {
            return;
        }
        ScaBin previous = bins.get(n - 2);
        ScaBin last = bins.get(n - 1);
        boolean overlap = last.lower <= previous.upper;
        boolean narrow = Math.max(last.upper, previous.upper) - Math.min(last.lower, previous.lower) <= mergeThreshold;
        if (overlap || narrow) {
            previous.merge(last);
            bins.remove(n - 1);
        }
    }

    @Override
    public void compress(int maxNumOfBins, double compressRangeThreshold) {
        bins = compress(bins, maxNumOfBins, compressRangeThreshold);
    }

    /**
     * Groups the bins into exactly min(size, maxNumOfBins) runs of neighbours. The tails (a
     * compressRangeThreshold fraction at each end, at most (maxNumOfBins - 1) / 2 bins each) stay
     * single; the middle is cut greedily into runs of about equal weight, each run taking at least
     * one bin and leaving at least one bin for every run still to come. The given bins are not
     * changed (a run of several bins is a merged copy).
     */
    public static ArrayList<ScaBin> compress(List<ScaBin> bins, int maxNumOfBins, double compressRangeThreshold) {
        int n = bins.size();
        ArrayList<ScaBin> result = new ArrayList<ScaBin>(bins);
        if (maxNumOfBins <= 0 || n <= maxNumOfBins) {
            return result;
        }
        int tail = Math.min((int) (n * compressRangeThreshold), (maxNumOfBins - 1) / 2);
        int groups = maxNumOfBins - 2 * tail;
        int middleEnd = n - tail;

        double remainingWeight = 0.0;
        for (int i = tail; i < middleEnd; i++) {
            remainingWeight += bins.get(i).weight;
        }

        result = new ArrayList<ScaBin>(maxNumOfBins);
        for (int i = 0; i < tail; i++) {
            result.add(bins.get(i));
        }
        int i = tail;
        for (int g = 0; g < groups; g++) {
            int groupsLeft = groups - g;
            double target = remainingWeight / groupsLeft;
            ScaBin current = bins.get(i).clone();
            double accum = current.weight;
            i++;
            // Take more bins while the run is light and enough bins stay for the later runs; a bin
            // joins when that brings the run nearer to its target weight.
            while (i < middleEnd && middleEnd - i > groupsLeft - 1) {
                ScaBin next = bins.get(i);
                if (groupsLeft == 1 || Math.abs(accum + next.weight - target) <= Math.abs(accum - target)) {
                    current.merge(next);
                    accum += next.weight;
                    i++;
                } else {
                    break;
                }
            }
            remainingWeight -= accum;
            result.add(current);
        }
        for (int k = middleEnd; k < n; k++) {
            result.add(bins.get(k));
        }
        return result;
    }

    @Override
    public Tuple2<Double, Double> getCompressRange(double compressRangeThreshold, boolean excludeZero) {
        return compressRange(bins, compressRangeThreshold, excludeZero);
    }

    /**
     * See getCompressRange; for any sequence of sorted bins.
     */
    public static Tuple2<Double, Double> compressRange(Iterable<ScaBin> bins, double compressRangeThreshold,
            boolean excludeZero) {
        List<ScaBin> considered = new ArrayList<ScaBin>();
        for (ScaBin bin : bins) {
            if (!(excludeZero && bin.containOneValue() && bin.lower == 0)) {
                considered.add(bin);
            }
        }
        int n = considered.size();
        if (n == 0) {
            return new Tuple2<Double, Double>(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        }
        int begin = (int) (n * compressRangeThreshold);
        int end = n - begin - 1;
        if (begin > end) {
            begin = 0;
            end = n - 1;
        }
        return new Tuple2<Double, Double>(considered.get(begin).lower, considered.get(end).upper);
    }

    @Override
    public int findBinContainingValue(double value) {
        int n = bins.size();
        if (n == 0 || Double.isNaN(value) || value < bins.get(0).lower || value > bins.get(n - 1).upper) {
            return -1;
        }
        int pos = firstNotBelow(value);
        if (bins.get(pos).lower <= value || pos == 0) {
            return pos;
        }
        // In the gap between bin pos - 1 and bin pos.
        return value - bins.get(pos - 1).upper <= bins.get(pos).lower - value ? pos - 1 : pos;
    }

    @Override
    public boolean removeBin(double value) {
        int pos = firstNotBelow(value);
        if (pos < bins.size() && bins.get(pos).containOneValue() && bins.get(pos).lower == value) {
            bins.remove(pos);
            return true;
        }
        return false;
    }

    @Override
    public boolean isDiscrete() {
        for (ScaBin bin : bins) {
            if (!bin.containOneValue()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isExact() {
        return isExact || isDiscrete();
    }

    @Override
    public void setExact(boolean exact) {
        this.isExact = exact;
    }

    @Override
    public boolean merge(ScaBinList other) {
        if (other == null) {
            return true;
        }
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < bins.size(); i++) {
            bins.get(i).merge(other.get(i));
        }
        return true;
    }

    @Override
    public double getTotalWeight() {
        double total = 0.0;
        for (ScaBin bin : bins) {
            total += bin.weight;
        }
        return total;
    }

    @Override
    public Iterator<ScaBin> iterator() {
        return bins.iterator();
    }

    /**
     * A copy with copies of the bins, so the copy can be consumed or merged without touching this
     * list.
     */
    @Override
    public ArrScaBinList clone() {
        ArrScaBinList copy = copyOf(this);
        copy.isExact = isExact;
        return copy;
    }

    /**
     * An in-memory list with copies of the bins of any bin list (not marked exact).
     */
    public static ArrScaBinList copyOf(ScaBinList list) {
        ArrScaBinList copy = new ArrScaBinList(list.size());
        for (ScaBin bin : list) {
            copy.bins.add(bin.clone());
        }
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return bins.equals(((ArrScaBinList) obj).bins);
    }

    @Override
    public int hashCode() {
        return bins.hashCode();
    }

    @Override
    public String toString() {
        return "ArrScaBinList " + bins;
    }
}
