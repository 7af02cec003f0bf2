/*
 * Collects, for one mapper, the weighted records of a group or of a pair of groups, keeps them in
 * sorted maps that merge across mappers, and serializes them field by field. addRecord sends
 * failures and right-censored records by their begin time, and left-censored records by their end
 * time, into the three columns of counts; interval-censored records go into a nested from-to map.
 * Any other status is ignored entirely, truncation included. The column getters and getTimePoints
 * all walk counts in ascending time, so index k of each column belongs to getTimePoints()[k].
 */
package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.shared.LTBaseMapResult;
import com.qualara.ac.paramdistfit.enums.DistributionType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The data of one group (or of a pair of groups to compare, fitted with distType) that a mapper
 * read, summarized by time: at each distinct time the weights of the failures, right-censored and
 * left-censored records, the weights of the intervals (from, to), and the weights of the records
 * truncated at each truncation time.
 */
public class PDFMapResult extends LTBaseMapResult {

    private static final long serialVersionUID = 1L;

    private IIPair compareGroups = null;
    /**
     * AUTO means no distribution has been set; merge then takes the other result's distribution.
     */
    private DistributionType distType = DistributionType.AUTO;
    /** time -> {failures, right censored, left censored} */
    private TreeMap<Double, double[]> counts = new TreeMap<Double, double[]>();
    /** from -> (to -> weight) */
    private TreeMap<Double, TreeMap<Double, Double>> intervals = new TreeMap<Double, TreeMap<Double, Double>>();
    /**
     * Maps each truncation time to the summed weight of the records truncated there.
     */
    private TreeMap<Double, Double> truncationTimes = new TreeMap<Double, Double>();

    /**
     * Adds a record of the given status, times, truncation time (NaN for none) and weight.
     */
    public void addRecord(StatusType status, double beginTime, double endTime, double truncTime, double weight) {
        switch (status) {
            case Failure:
                add(beginTime, 0, weight);
                break;
            case RightCensored:
                add(beginTime, 1, weight);
                break;
            case LeftCensored:
                add(endTime, 2, weight);
                break;
            case IntervalCensored:
                addInterval(beginTime, endTime, weight);
                break;
            default:
                // Any other status returns before a truncation weight is recorded.
                return;
        }
        // NaN, zero and negative truncation times are skipped; two records truncated at 2.5 with
        // weights 1 and 3 give {2.5: 4}.
        if (truncTime > 0) {
            Double old = truncationTimes.get(truncTime);
            truncationTimes.put(truncTime, weight + (old == null ? 0 : old));
        }
    }

    /**
     * kind 0 is failure, 1 is right-censored and 2 is left-censored; a failure at 10 with weight 2
     * followed by a right-censored record at 10 with weight 1 gives counts {10: [2, 1, 0]}.
     */
    private void add(double t, int kind, double weight) {
        double[] c = counts.get(t);
        if (c == null) {
            c = new double[3];
            counts.put(t, c);
        }
        c[kind] += weight;
    }

    private void addInterval(double from, double to, double weight) {
        TreeMap<Double, Double> ends = intervals.get(from);
        if (ends == null) {
            ends = new TreeMap<Double, Double>();
            intervals.put(from, ends);
        }
        Double old = ends.get(to);
        ends.put(to, weight + (old == null ? 0 : old));
    }

    @Override
    public void merge(LTBaseMapResult result) {
        // The base class merges its own state before the maps of this class are combined.
        super.merge(result);
        PDFMapResult other = (PDFMapResult) result;
        for (Map.Entry<Double, double[]> entry : other.counts.entrySet()) {
            // All three columns are added, zeros included, so every time point of the other result
            // also becomes a time point here.
            for (int k = 0; k < 3; k++) {
                add(entry.getKey(), k, entry.getValue()[k]);
            }
        }
        for (Map.Entry<Double, TreeMap<Double, Double>> entry : other.intervals.entrySet()) {
            for (Map.Entry<Double, Double> end : entry.getValue().entrySet()) {
                addInterval(entry.getKey(), end.getKey(), end.getValue());
            }
        }
        for (Map.Entry<Double, Double> entry : other.truncationTimes.entrySet()) {
            Double old = truncationTimes.get(entry.getKey());
            truncationTimes.put(entry.getKey(), entry.getValue() + (old == null ? 0 : old));
        }
        // This result keeps its own pair and distribution when set, and otherwise takes the other
        // result's.
        if (compareGroups == null) {
            compareGroups = other.compareGroups;
        }
        if (distType == DistributionType.AUTO) {
            distType = other.distType;
        }
    }

    /** The distinct times of failures and right- and left-censored records, ascending. */
    @Override
    public double[] getTimePoints() {
        // Interval-censored records add no time points here, because they are held only in
        // intervals.
        double[] result = new double[counts.size()];
        int i = 0;
        for (Double t : counts.keySet()) {
            result[i++] = t;
        }
        return result;
    }

    /**
     * Iterating the values of the TreeMap follows key order, which lines every column up with
     * getTimePoints.
     */
    private double[] column(int kind) {
        double[] result = new double[counts.size()];
        int i = 0;
        for (double[] c : counts.values()) {
            result[i++] = c[kind];
        }
        return result;
    }

    /** The failure weight at each time point. */
    public double[] getUncensored() {
        return column(0);
    }

    /** The right-censored weight at each time point. */
    public double[] getRightCensored() {
        return column(1);
    }

    /** The left-censored weight at each time point. */
    public double[] getLeftCensored() {
        return column(2);
    }

    /**
     * Returns the live map, so changes the caller makes also change this result.
     */
    public TreeMap<Double, TreeMap<Double, Double>> getIntervalCensored() {
        return intervals;
    }

    public Map<Double, Double> getTruncationTimes() {
        return truncationTimes;
    }

    public IIPair getCompareGroups() {
        return compareGroups;
    }

    public void setCompareGroups(IIPair compareGroups) {
        this.compareGroups = compareGroups;
    }

    public DistributionType getDistType() {
        return distType;
    }

    public void setDistType(DistributionType distType) {
        this.distType = distType;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        super.writeObject(out);
        // The field order here must match readObject: base class, pair flag and pair, distribution
        // ordinal, counts, intervals, truncation weights.
        out.writeBoolean(compareGroups != null);
        if (compareGroups != null) {
            out.writeInt(compareGroups.first);
            out.writeInt(compareGroups.second);
        }
        // The distribution is stored by ordinal, so the writer and the reader must use the same
        // constant order in the enum.
        out.writeInt(distType.ordinal());
        out.writeInt(counts.size());
        for (Map.Entry<Double, double[]> entry : counts.entrySet()) {
            out.writeDouble(entry.getKey());
            for (int k = 0; k < 3; k++) {
                out.writeDouble(entry.getValue()[k]);
            }
        }
        out.writeInt(intervals.size());
        for (Map.Entry<Double, TreeMap<Double, Double>> entry : intervals.entrySet()) {
            out.writeDouble(entry.getKey());
            writeWeights(entry.getValue(), out);
        }
        writeWeights(truncationTimes, out);
    }

    private static void writeWeights(TreeMap<Double, Double> weights, DataOutput out) throws IOException {
        out.writeInt(weights.size());
        for (Map.Entry<Double, Double> entry : weights.entrySet()) {
            out.writeDouble(entry.getKey());
            out.writeDouble(entry.getValue());
        }
    }

    private static TreeMap<Double, Double> readWeights(DataInput in) throws IOException {
        TreeMap<Double, Double> weights = new TreeMap<Double, Double>();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            weights.put(in.readDouble(), in.readDouble());
        }
        return weights;
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        super.readObject(in);
        compareGroups = in.readBoolean() ? new IIPair(in.readInt(), in.readInt()) : null;
        // An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException.
        distType = DistributionType.values()[in.readInt()];
        // Reading replaces every map, instead of merging into the ones already held.
        counts = new TreeMap<Double, double[]>();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            counts.put(in.readDouble(), new double[] { in.readDouble(), in.readDouble(), in.readDouble() });
        }
        intervals = new TreeMap<Double, TreeMap<Double, Double>>();
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            double from = in.readDouble();
            intervals.put(from, readWeights(in));
        }
        truncationTimes = readWeights(in);
        return this;
    }
}
