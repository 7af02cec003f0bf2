package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.tuple.Tuple2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A ScaBinList held in an array list.
 */
public class ArrScaBinList implements ScaBinList, Cloneable {

    private ArrayList<ScaBin> bins;

    public ArrScaBinList(int initialCapacity) {
        bins = new ArrayList<ScaBin>(Math.max(0, initialCapacity));
    }

    @Override
    public void update(double value, double weight) {
        // Binary search for the first bin whose upper bound is not below the value.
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
        if (low < bins.size() && bins.get(low).contains(value)) {
            bins.get(low).update(value, weight);
        } else {
            bins.add(low, new ScaBin(value, weight));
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
        int n = bins.size();
        if (maxNumOfBins <= 0 || n <= maxNumOfBins) {
            return;
        }
        // Tails stay apart, but at least one group is left for the middle.
        int tail = Math.min((int) (n * compressRangeThreshold), (maxNumOfBins - 1) / 2);
        int groups = maxNumOfBins - 2 * tail;
        int middleEnd = n - tail;

        double middleWeight = 0.0;
        for (int i = tail; i < middleEnd; i++) {
            middleWeight += bins.get(i).weight;
        }

        ArrayList<ScaBin> result = new ArrayList<ScaBin>(maxNumOfBins);
        for (int i = 0; i < tail; i++) {
            result.add(bins.get(i));
        }
        // Each middle bin goes to the group its weight midpoint falls in, so the groups are runs
        // of neighbouring bins of about middleWeight / groups each.
        ScaBin current = null;
        int currentGroup = -1;
        double accum = 0.0;
        for (int i = tail; i < middleEnd; i++) {
            ScaBin bin = bins.get(i);
            int group;
            if (middleWeight > 0) {
                group = (int) ((accum + bin.weight / 2.0) / middleWeight * groups);
            } else {
                group = (int) ((long) (i - tail) * groups / (middleEnd - tail));
            }
            group = Math.min(groups - 1, Math.max(group, currentGroup));
            accum += bin.weight;
            if (current != null && group == currentGroup) {
                current.merge(bin);
            } else {
                current = bin;
                currentGroup = group;
                result.add(current);
            }
        }
        for (int i = middleEnd; i < n; i++) {
            result.add(bins.get(i));
        }
        bins = result;
    }

    @Override
    public Tuple2<Double, Double> getCompressRange(double compressRangeThreshold, boolean excludeZero) {
        List<ScaBin> considered = bins;
        if (excludeZero) {
            considered = new ArrayList<ScaBin>(bins.size());
            for (ScaBin bin : bins) {
                if (!(bin.containOneValue() && bin.lower == 0)) {
                    considered.add(bin);
                }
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
    public boolean isExact() {
        for (ScaBin bin : bins) {
            if (!bin.containOneValue()) {
                return false;
            }
        }
        return true;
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
        ArrScaBinList copy = new ArrScaBinList(bins.size());
        for (ScaBin bin : bins) {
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
