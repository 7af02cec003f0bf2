/*
 * Holds the life table counts that flow from the mappers through the reducer to KMDirector. Every
 * stratum and group key is a pair of indexes into this result's own index maps, with -1 meaning
 * none. merge therefore translates another result's keys through its index maps into values, and
 * then into this result's indexes, adding new ones as needed. writeObject and readObject define
 * the record format that moves the counts between the jobs, and the two must keep the same field
 * order. After any merge the result covers all intervals.
 */
package com.qualara.ac.km.lifetable;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.aclifetime.shared.LTBaseMapResult;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseSummary;
import com.qualara.ac.km.slice.StratumGroupManager;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What a life table mapper found in one interval (timeIndex), or, merged by the reducer, in all
 * of them (timeIndex -1): for each stratum and group the weights of the withdrawn (right
 * censored) records, of the events and of the records entering by truncation in the interval, the
 * weights at each distinct time (for the group tests), and, in result 0, the counts of the records
 * of each stratum and group. The strata and groups are keyed by the mapper's indexes; the index
 * maps let merging match them by value.
 */
public class LTMapResult extends LTBaseMapResult {

    private static final long serialVersionUID = 1L;

    /**
     * -1 means every interval in intervalCounts is valid; any other value marks the only interval
     * this result owns.
     */
    private int timeIndex = -1;
    /**
     * One map per interval, from stratum and group key to the (withdrawn, events, entering)
     * weights.
     */
    private ArrayList<Map<IIPair, Tuple3<Double, Double, Double>>> intervalCounts =
            new ArrayList<Map<IIPair, Tuple3<Double, Double, Double>>>();
    /**
     * Keyed by stratum and group key plus time, holding the summed weight; null when nothing was
     * collected.
     */
    private HashMap<Tuple2<IIPair, Double>, Double> censoredCounts = null;
    private HashMap<Tuple2<IIPair, Double>, Double> uncensoredCounts = null;
    /**
     * Null unless some merged result carried record statistics; writeObject keeps null apart from
     * empty.
     */
    private Map<IIPair, LifeTimeBaseSummary> summary = null;
    /**
     * Index to stratum values; merge relies on these indexes running 0 to n-1 when it assigns new
     * ones.
     */
    private Map<Integer, ArrayList<DataVal>> index2Stratum = new TreeMap<Integer, ArrayList<DataVal>>();
    private Map<Integer, ArrayList<DataVal>> index2Group = new TreeMap<Integer, ArrayList<DataVal>>();
    private boolean test = false;
    private int maxTestPoints = 0;

    public LTMapResult() {
    }

    public LTMapResult(StratumGroupManager sliceManager, int maxTestPoints) {
        // Only the test point limit is kept from the arguments.
        this.maxTestPoints = maxTestPoints;
    }

    /**
     * Adds other, matching strata and groups by their values.
     */
    @Override
    public void merge(LTBaseMapResult result) {
        super.merge(result);
        LTMapResult other = (LTMapResult) result;
        // Inverted once per merge so other's stratum and group values can be looked up among this
        // result's indexes.
        Map<ArrayList<DataVal>, Integer> strata = reverse(index2Stratum);
        Map<ArrayList<DataVal>, Integer> groups = reverse(index2Group);
        // Pads with empty interval maps so every interval of other has a place here.
        while (intervalCounts.size() < other.intervalCounts.size()) {
            intervalCounts.add(new HashMap<IIPair, Tuple3<Double, Double, Double>>());
        }
        for (int i = 0; i < other.intervalCounts.size(); i++) {
            // When other owns a single interval, its other interval maps are skipped even if they
            // hold entries.
            if (other.timeIndex != -1 && other.timeIndex != i) {
                continue;
            }
            for (Map.Entry<IIPair, Tuple3<Double, Double, Double>> entry : other.intervalCounts.get(i).entrySet()) {
                IIPair key = remap(entry.getKey(), other, strata, groups);
                Tuple3<Double, Double, Double> mine = intervalCounts.get(i).get(key);
                if (mine == null) {
                    // A fresh tuple is stored so that later additions never change the tuples
                    // inside other.
                    intervalCounts.get(i).put(key, new Tuple3<Double, Double, Double>(entry.getValue().first,
                            entry.getValue().second, entry.getValue().third));
                } else {
                    mine.first += entry.getValue().first;
                    mine.second += entry.getValue().second;
                    mine.third += entry.getValue().third;
                }
            }
        }
        // Point weights are added per remapped key and time; a null map on other leaves this
        // result's map as it was.
        censoredCounts = mergePoints(censoredCounts, other.censoredCounts, other, strata, groups);
        uncensoredCounts = mergePoints(uncensoredCounts, other.uncensoredCounts, other, strata, groups);
        if (other.summary != null) {
            if (summary == null) {
                summary = new TreeMap<IIPair, LifeTimeBaseSummary>();
            }
            for (Map.Entry<IIPair, LifeTimeBaseSummary> entry : other.summary.entrySet()) {
                IIPair key = remap(entry.getKey(), other, strata, groups);
                LifeTimeBaseSummary mine = summary.get(key);
                if (mine == null) {
                    // A new key stores other's summary object itself, so a later merge into this
                    // key also changes that object.
                    summary.put(key, entry.getValue());
                } else {
                    mine.merge(entry.getValue());
                }
            }
        }
        test = test || other.test;
        // Reset so a merged result is serialized with all its intervals.
        timeIndex = -1;
    }

    private HashMap<Tuple2<IIPair, Double>, Double> mergePoints(HashMap<Tuple2<IIPair, Double>, Double> mine,
            HashMap<Tuple2<IIPair, Double>, Double> others, LTMapResult other,
            Map<ArrayList<DataVal>, Integer> strata, Map<ArrayList<DataVal>, Integer> groups) {
        if (others == null) {
            return mine;
        }
        if (mine == null) {
            mine = new HashMap<Tuple2<IIPair, Double>, Double>();
        }
        for (Map.Entry<Tuple2<IIPair, Double>, Double> entry : others.entrySet()) {
            Tuple2<IIPair, Double> key = new Tuple2<IIPair, Double>(remap(entry.getKey().first, other, strata, groups),
                    entry.getKey().second);
            Double old = mine.get(key);
            // Missing keys count as 0, so the first weight for a key is stored as it is.
            mine.put(key, entry.getValue() + (old == null ? 0 : old));
        }
        return mine;
    }

    private IIPair remap(IIPair key, LTMapResult other, Map<ArrayList<DataVal>, Integer> strata,
            Map<ArrayList<DataVal>, Integer> groups) {
        // Stratum and group are remapped separately against their own index maps.
        return new IIPair(remap(key.first, other.index2Stratum, strata, index2Stratum),
                remap(key.second, other.index2Group, groups, index2Group));
    }

    private static int remap(int index, Map<Integer, ArrayList<DataVal>> otherIndexes,
            Map<ArrayList<DataVal>, Integer> mine, Map<Integer, ArrayList<DataVal>> myIndexes) {
        // -1 stands for no stratum or group and is kept as it is.
        if (index == -1) {
            return -1;
        }
        // Translates by value: with this result at {0:[A]} and other at {0:[B], 1:[A]}, other's
        // index 1 becomes 0, while [B] is new and gets index 1.
        ArrayList<DataVal> values = otherIndexes.get(index);
        Integer newIndex = mine.get(values);
        if (newIndex == null) {
            // A new index is the current size of this result's map and is added to both the
            // forward and the inverted map, so later keys with the same values reuse it.
            newIndex = myIndexes.size();
            mine.put(values, newIndex);
            myIndexes.put(newIndex, values);
        }
        return newIndex;
    }

    private static Map<ArrayList<DataVal>, Integer> reverse(Map<Integer, ArrayList<DataVal>> map) {
        Map<ArrayList<DataVal>, Integer> result = new HashMap<ArrayList<DataVal>, Integer>();
        for (Map.Entry<Integer, ArrayList<DataVal>> entry : map.entrySet()) {
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The fields are written in a fixed order that readObject reads back in the same order.
        super.writeObject(dataOutput);
        dataOutput.writeInt(timeIndex);
        dataOutput.writeBoolean(test);
        dataOutput.writeInt(maxTestPoints);
        dataOutput.writeInt(intervalCounts.size());
        for (int i = 0; i < intervalCounts.size(); i++) {
            // Intervals this result does not own are written empty, so the interval count and
            // positions stay intact.
            Map<IIPair, Tuple3<Double, Double, Double>> bin = timeIndex == -1 || timeIndex == i
                    ? intervalCounts.get(i) : new HashMap<IIPair, Tuple3<Double, Double, Double>>();
            dataOutput.writeInt(bin.size());
            for (Map.Entry<IIPair, Tuple3<Double, Double, Double>> entry : bin.entrySet()) {
                writeKey(entry.getKey(), dataOutput);
                dataOutput.writeDouble(entry.getValue().first);
                dataOutput.writeDouble(entry.getValue().second);
                dataOutput.writeDouble(entry.getValue().third);
            }
        }
        writePoints(censoredCounts, dataOutput);
        writePoints(uncensoredCounts, dataOutput);
        // -1 marks a null summary, while 0 marks an empty one.
        dataOutput.writeInt(summary == null ? -1 : summary.size());
        if (summary != null) {
            for (Map.Entry<IIPair, LifeTimeBaseSummary> entry : summary.entrySet()) {
                writeKey(entry.getKey(), dataOutput);
                entry.getValue().writeObject(dataOutput);
            }
        }
        writeIndexes(index2Stratum, dataOutput);
        writeIndexes(index2Group, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        super.readObject(dataInput);
        timeIndex = dataInput.readInt();
        test = dataInput.readBoolean();
        maxTestPoints = dataInput.readInt();
        int nBins = dataInput.readInt();
        // Every interval is rebuilt even when it is empty, so the list keeps the size that was
        // written.
        intervalCounts = new ArrayList<Map<IIPair, Tuple3<Double, Double, Double>>>(nBins);
        for (int i = 0; i < nBins; i++) {
            Map<IIPair, Tuple3<Double, Double, Double>> bin = new HashMap<IIPair, Tuple3<Double, Double, Double>>();
            int n = dataInput.readInt();
            for (int j = 0; j < n; j++) {
                bin.put(readKey(dataInput), new Tuple3<Double, Double, Double>(dataInput.readDouble(),
                        dataInput.readDouble(), dataInput.readDouble()));
            }
            intervalCounts.add(bin);
        }
        censoredCounts = readPoints(dataInput);
        uncensoredCounts = readPoints(dataInput);
        int n = dataInput.readInt();
        // Reset first, so a count of -1 leaves the summary null rather than keeping an earlier
        // value.
        summary = null;
        if (n >= 0) {
            summary = new TreeMap<IIPair, LifeTimeBaseSummary>();
            for (int i = 0; i < n; i++) {
                IIPair key = readKey(dataInput);
                LifeTimeBaseSummary value = new LifeTimeBaseSummary();
                value.readObject(dataInput);
                summary.put(key, value);
            }
        }
        // The index maps come last and replace the current ones, so the keys read above refer to
        // the writer's indexes.
        index2Stratum = readIndexes(dataInput);
        index2Group = readIndexes(dataInput);
        return this;
    }

    private static void writeKey(IIPair key, DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(key.first);
        dataOutput.writeInt(key.second);
    }

    private static IIPair readKey(DataInput dataInput) throws IOException {
        return new IIPair(dataInput.readInt(), dataInput.readInt());
    }

    private static void writePoints(HashMap<Tuple2<IIPair, Double>, Double> points, DataOutput dataOutput)
            throws IOException {
        // -1 marks a null map, which readPoints turns back into null.
        dataOutput.writeInt(points == null ? -1 : points.size());
        if (points != null) {
            for (Map.Entry<Tuple2<IIPair, Double>, Double> entry : points.entrySet()) {
                writeKey(entry.getKey().first, dataOutput);
                dataOutput.writeDouble(entry.getKey().second);
                dataOutput.writeDouble(entry.getValue());
            }
        }
    }

    private static HashMap<Tuple2<IIPair, Double>, Double> readPoints(DataInput dataInput) throws IOException {
        int n = dataInput.readInt();
        if (n < 0) {
            return null;
        }
        HashMap<Tuple2<IIPair, Double>, Double> points = new HashMap<Tuple2<IIPair, Double>, Double>();
        for (int i = 0; i < n; i++) {
            IIPair key = readKey(dataInput);
            // The arguments are evaluated left to right, so the time is read before the weight,
            // matching writePoints.
            points.put(new Tuple2<IIPair, Double>(key, dataInput.readDouble()), dataInput.readDouble());
        }
        return points;
    }

    private static void writeIndexes(Map<Integer, ArrayList<DataVal>> indexes, DataOutput dataOutput)
            throws IOException {
        dataOutput.writeInt(indexes.size());
        for (Map.Entry<Integer, ArrayList<DataVal>> entry : indexes.entrySet()) {
            dataOutput.writeInt(entry.getKey());
            ACSerializationUtils.writeDataValList(entry.getValue(), dataOutput);
        }
    }

    private static Map<Integer, ArrayList<DataVal>> readIndexes(DataInput dataInput) throws IOException {
        Map<Integer, ArrayList<DataVal>> indexes = new TreeMap<Integer, ArrayList<DataVal>>();
        int n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            int index = dataInput.readInt();
            indexes.put(index, ACSerializationUtils.readDataValArrayList(dataInput));
        }
        return indexes;
    }

    /**
     * The weights (withdrawn, events, entering) of a stratum and group in each interval.
     */
    public List<Tuple3<Double, Double, Double>> getIntervalCounts(IIPair key) {
        // Has one entry per interval, and a missing key gives a zero tuple. Stored tuples are
        // returned as they are, so changing them changes this result.
        List<Tuple3<Double, Double, Double>> result = new ArrayList<Tuple3<Double, Double, Double>>();
        for (Map<IIPair, Tuple3<Double, Double, Double>> bin : intervalCounts) {
            Tuple3<Double, Double, Double> counts = bin.get(key);
            result.add(counts == null ? new Tuple3<Double, Double, Double>(0.0, 0.0, 0.0) : counts);
        }
        return result;
    }

    /**
     * The strata and groups that have records in some interval.
     */
    public List<IIPair> getKeys() {
        // A TreeMap yields each key once, in sorted order, across all intervals.
        TreeMap<IIPair, Boolean> keys = new TreeMap<IIPair, Boolean>();
        for (Map<IIPair, Tuple3<Double, Double, Double>> bin : intervalCounts) {
            for (IIPair key : bin.keySet()) {
                keys.put(key, Boolean.TRUE);
            }
        }
        return new ArrayList<IIPair>(keys.keySet());
    }

    public void setTimeIndex(int timeIndex) {
        this.timeIndex = timeIndex;
    }

    public void setIntervalCounts(ArrayList<Map<IIPair, Tuple3<Double, Double, Double>>> intervalCounts) {
        this.intervalCounts = intervalCounts;
    }

    public void setCensoredCounts(HashMap<Tuple2<IIPair, Double>, Double> censoredCounts) {
        this.censoredCounts = censoredCounts;
    }

    public void setUncensoredCounts(HashMap<Tuple2<IIPair, Double>, Double> uncensoredCounts) {
        this.uncensoredCounts = uncensoredCounts;
    }

    public Map<IIPair, LifeTimeBaseSummary> getSummary() {
        return summary;
    }

    public void setSummary(Map<IIPair, LifeTimeBaseSummary> summary) {
        this.summary = summary;
    }

    public Map<Integer, ArrayList<DataVal>> getIndex2Stratum() {
        return index2Stratum;
    }

    public void setIndex2Stratum(Map<Integer, ArrayList<DataVal>> index2Stratum) {
        this.index2Stratum = index2Stratum;
    }

    public Map<Integer, ArrayList<DataVal>> getIndex2Group() {
        return index2Group;
    }

    public void setIndex2Group(Map<Integer, ArrayList<DataVal>> index2Group) {
        this.index2Group = index2Group;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public void setMaxTestPoints(int maxTestPoints) {
        this.maxTestPoints = maxTestPoints;
    }
}
