/*
 * Builds the shared result of lifetime data preparation: the strata and group value lists each map
 * to a dense index, and a TreeMap keyed by (stratum index, group index) holds one
 * DPFinalStatistics per cell. Partial results from different workers number the same values
 * differently, so merge turns each incoming key back into values through the other side's maps and
 * numbers it again here. finish then renumbers both maps in sorted value order, rebuilds the keys
 * and calls calculator on each collector. writeObject and readObject carry every field in one
 * fixed order.
 */
package com.qualara.ac.aclifetime.dp;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseSummary;
import com.qualara.ac.acregres.FactorCounts;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The result of the lifetime data preparation, which the later jobs of a component receive as
 * shared data: the values of the strata and groups with their indexes, the statistics of each
 * stratum and group keyed (stratum index, group index), -1 standing for "no strata" or "no groups"
 * and (-1, -1) for all records, the counts of the records kept and dropped, the predictor counts
 * (parametric regression) and what the check of recurrent subjects found. The mappers each fill
 * one, the reducers and the finalizer merge them by the values of the strata and groups.
 */
public class DPSharedData extends LifeTimeBaseSummary implements ACSerializable, Mergeable<DPSharedData> {

    private static final long serialVersionUID = 1L;

    /**
     * This instance is shared and its fields are public, so it must only be used for lookups and
     * never changed.
     */
    public static final IIPair TOTAL_KEY = new IIPair(-1, -1);

    /**
     * Counts the instances merged into this one, starting at 1 for itself.
     */
    private int nMerged = 1;

    private AlgorithmType algorithmType = AlgorithmType.AUTO;

    /**
     * Stays null until a stratum is first indexed; writeIndexMap then writes -1 so the stream
     * tells it apart from an empty map.
     */
    private Map<ArrayList<DataVal>, Integer> stratum2Index = null;

    private Map<ArrayList<DataVal>, Integer> group2Index = null;

    /**
     * A TreeMap ordered by IIPair.compareTo, so iteration and the written order run by stratum
     * index, then group index, with (-1, -1) first.
     */
    private Map<IIPair, DPFinalStatistics> statisticTimepoints = new TreeMap<IIPair, DPFinalStatistics>();

    private FactorCounts factorCounts = null;

    /**
     * Once merging meets a status other than VALID, that first status and its subject ID are kept.
     */
    private RecurrentDataStatus recurrentDataStatus = RecurrentDataStatus.VALID;

    private DataVal incorStaSubjectID = null;

    private int totalSubCount = 0;

    private int droppedSubCount = 0;

    public DPSharedData() {
    }

    public DPSharedData(AlgorithmType algorithmType) {
        this.algorithmType = algorithmType;
    }

    /**
     * The index of a stratum's values, a new one when they are new; -1 for no strata (null).
     */
    public int indexOfStratum(ArrayList<DataVal> values) {
        // Null means the record has no strata, and it maps to -1 without creating the map.
        if (values == null) {
            return -1;
        }
        if (stratum2Index == null) {
            stratum2Index = new HashMap<ArrayList<DataVal>, Integer>();
        }
        return indexOf(stratum2Index, values);
    }

    /**
     * The index of a group's values, a new one when they are new; -1 for no groups (null).
     */
    public int indexOfGroup(ArrayList<DataVal> values) {
        if (values == null) {
            return -1;
        }
        if (group2Index == null) {
            group2Index = new HashMap<ArrayList<DataVal>, Integer>();
        }
        return indexOf(group2Index, values);
    }

    /**
     * A new value list gets the current map size as its index, so indexes run 0..n-1 in first-seen
     * order: [a] gives 0, [b] gives 1, and [a] again gives 0.
     */
    private static int indexOf(Map<ArrayList<DataVal>, Integer> map, ArrayList<DataVal> values) {
        Integer index = map.get(values);
        if (index == null) {
            index = map.size();
            // The key is a copy, so the caller can reuse or change its list without breaking the
            // hash map's key.
            map.put(new ArrayList<DataVal>(values), index);
        }
        return index;
    }

    /**
     * The statistics of a stratum and group, created with a clone of collector when new.
     */
    public DPFinalStatistics getStatistics(IIPair key, TimePointsCollector collector) {
        // Each new cell gets its own clone of the collector, so cells never share one collector
        // through this method.
        DPFinalStatistics statistics = statisticTimepoints.get(key);
        if (statistics == null) {
            statistics = new DPFinalStatistics(collector == null ? null : collector.clone());
            // The key is copied because IIPair is mutable; a caller that reuses its key object
            // would otherwise change a key already stored in the TreeMap.
            statisticTimepoints.put(new IIPair(key.first, key.second), statistics);
        }
        return statistics;
    }

    /**
     * Adds other, matching its strata and groups to these by their values.
     */
    @Override
    public void merge(DPSharedData other) {
        super.merge(other);
        // Turns other's value-to-index maps into index-to-values maps, so each key of other can be
        // resolved back to its values.
        Map<Integer, ArrayList<DataVal>> otherStrata = DPUtils.swapKeyAndValue(other.stratum2Index);
        Map<Integer, ArrayList<DataVal>> otherGroups = DPUtils.swapKeyAndValue(other.group2Index);
        for (Map.Entry<IIPair, DPFinalStatistics> entry : other.statisticTimepoints.entrySet()) {
            IIPair key = entry.getKey();
            // For example, if other numbers stratum [x] as 0 and this object numbers [x] as 2, the
            // key (0, g) becomes (2, ...); a value list not yet known here gets the next free
            // index.
            int stratum = key.first == -1 ? -1 : indexOfStratum(otherStrata.get(key.first));
            int group = key.second == -1 ? -1 : indexOfGroup(otherGroups.get(key.second));
            IIPair newKey = new IIPair(stratum, group);
            DPFinalStatistics mine = statisticTimepoints.get(newKey);
            if (mine == null) {
                // A new cell takes other's statistics object itself, not a copy.
                statisticTimepoints.put(newKey, entry.getValue());
            } else {
                mine.merge(entry.getValue());
            }
        }
        if (factorCounts == null) {
            factorCounts = other.factorCounts;
        } else if (other.factorCounts != null) {
            factorCounts.mergeObject(other.factorCounts);
        }
        // Only the first status other than VALID is kept, together with its subject ID, so the ID
        // always belongs to the status stored.
        if (recurrentDataStatus == RecurrentDataStatus.VALID) {
            recurrentDataStatus = other.recurrentDataStatus;
            incorStaSubjectID = other.incorStaSubjectID;
        }
        totalSubCount += other.totalSubCount;
        droppedSubCount += other.droppedSubCount;
        nMerged += other.nMerged;
    }

    /**
     * Numbers the strata and groups in the order of their values, so every run numbers them
     * alike, and finishes the collectors.
     */
    public void finish() {
        // Must run after the strata and groups are all known; it rewrites the index values inside
        // stratum2Index and group2Index, so keys taken from the old numbering are no longer valid.
        Map<Integer, Integer> strata = renumber(stratum2Index);
        Map<Integer, Integer> groups = renumber(group2Index);
        // The map is rebuilt rather than changed in place because the keys change and the TreeMap
        // must be re-sorted by the new ones.
        Map<IIPair, DPFinalStatistics> renumbered = new TreeMap<IIPair, DPFinalStatistics>();
        for (Map.Entry<IIPair, DPFinalStatistics> entry : statisticTimepoints.entrySet()) {
            IIPair key = entry.getKey();
            renumbered.put(new IIPair(key.first == -1 ? -1 : strata.get(key.first),
                    key.second == -1 ? -1 : groups.get(key.second)), entry.getValue());
            if (entry.getValue().getTimePointsCollector() != null) {
                entry.getValue().getTimePointsCollector().calculator();
            }
        }
        statisticTimepoints = renumbered;
    }

    private static Map<Integer, Integer> renumber(Map<ArrayList<DataVal>, Integer> map) {
        Map<Integer, Integer> oldToNew = new HashMap<Integer, Integer>();
        if (map == null) {
            return oldToNew;
        }
        // Value lists are sorted element by element with DPUtils.compareTo; when one list is a
        // prefix of the other, the shorter one sorts first, so [1] comes before [1, 2], which
        // comes before [2].
        List<ArrayList<DataVal>> values = new ArrayList<ArrayList<DataVal>>(map.keySet());
        Collections.sort(values, new Comparator<ArrayList<DataVal>>() {
            @Override
            public int compare(ArrayList<DataVal> a, ArrayList<DataVal> b) {
                for (int i = 0; i < a.size() && i < b.size(); i++) {
                    int c = DPUtils.compareTo(a.get(i), b.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return a.size() - b.size();
            }
        });
        for (int i = 0; i < values.size(); i++) {
            // Records old index to new position before overwriting; with [b] at 0 and [a] at 1 the
            // sorted order gives 1 to 0 and 0 to 1.
            oldToNew.put(map.get(values.get(i)), i);
            // Changing only the value of an existing key does not alter the key set, and the loop
            // runs over a separate list anyway.
            map.put(values.get(i), i);
        }
        return oldToNew;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        super.writeObject(dataOutput);
        // Enums are stored by ordinal, so reordering AlgorithmType changes what earlier streams
        // read back as.
        dataOutput.writeInt(algorithmType.ordinal());
        writeIndexMap(stratum2Index, dataOutput);
        writeIndexMap(group2Index, dataOutput);
        // The count comes first so readObject knows how many key and statistics records to read.
        dataOutput.writeInt(statisticTimepoints.size());
        for (Map.Entry<IIPair, DPFinalStatistics> entry : statisticTimepoints.entrySet()) {
            dataOutput.writeInt(entry.getKey().first);
            dataOutput.writeInt(entry.getKey().second);
            entry.getValue().writeObject(dataOutput);
        }
        dataOutput.writeBoolean(factorCounts != null);
        if (factorCounts != null) {
            factorCounts.writeObject(dataOutput);
        }
        dataOutput.writeInt(recurrentDataStatus.ordinal());
        ACSerializationUtils.writeDataVal(incorStaSubjectID, dataOutput);
        dataOutput.writeInt(totalSubCount);
        dataOutput.writeInt(droppedSubCount);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        super.readObject(dataInput);
        algorithmType = AlgorithmType.values()[dataInput.readInt()];
        stratum2Index = readIndexMap(dataInput);
        group2Index = readIndexMap(dataInput);
        // A fresh map replaces any earlier state, so an instance can be read into more than once.
        statisticTimepoints = new TreeMap<IIPair, DPFinalStatistics>();
        int n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            IIPair key = new IIPair(dataInput.readInt(), dataInput.readInt());
            DPFinalStatistics statistics = new DPFinalStatistics();
            statistics.readObject(dataInput);
            statisticTimepoints.put(key, statistics);
        }
        factorCounts = null;
        if (dataInput.readBoolean()) {
            factorCounts = (FactorCounts) new FactorCounts().readObject(dataInput);
        }
        // Fields are read in exactly the order writeObject wrote them; any change to one method
        // must be made to the other.
        recurrentDataStatus = RecurrentDataStatus.valueOf(dataInput.readInt());
        incorStaSubjectID = ACSerializationUtils.readDataVal(dataInput);
        totalSubCount = dataInput.readInt();
        droppedSubCount = dataInput.readInt();
        return this;
    }

    private static void writeIndexMap(Map<ArrayList<DataVal>, Integer> map, DataOutput dataOutput)
            throws IOException {
        // A count of -1 marks a null map, while 0 marks an empty one.
        dataOutput.writeInt(map == null ? -1 : map.size());
        if (map != null) {
            for (Map.Entry<ArrayList<DataVal>, Integer> entry : map.entrySet()) {
                ACSerializationUtils.writeDataValList(entry.getKey(), dataOutput);
                dataOutput.writeInt(entry.getValue());
            }
        }
    }

    private static Map<ArrayList<DataVal>, Integer> readIndexMap(DataInput dataInput) throws IOException {
        int n = dataInput.readInt();
        // A negative count restores null, so a missing map comes back as missing rather than
        // empty.
        if (n < 0) {
            return null;
        }
        Map<ArrayList<DataVal>, Integer> map = new HashMap<ArrayList<DataVal>, Integer>();
        for (int i = 0; i < n; i++) {
            ArrayList<DataVal> values = ACSerializationUtils.readDataValArrayList(dataInput);
            map.put(values, dataInput.readInt());
        }
        return map;
    }

    @Override
    public int getNMerged() {
        return nMerged;
    }

    /**
     * The collector of all records.
     */
    public TimePointsCollector getTimePointsCollector() {
        // Returns null when no all-records cell (-1, -1) exists.
        DPFinalStatistics total = statisticTimepoints.get(TOTAL_KEY);
        return total == null ? null : total.getTimePointsCollector();
    }

    public AlgorithmType getAlgorithmType() {
        return algorithmType;
    }

    public void setAlgorithmType(AlgorithmType algorithmType) {
        this.algorithmType = algorithmType;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect this object and
     * what it writes.
     */
    public Map<ArrayList<DataVal>, Integer> getStratum2Index() {
        return stratum2Index;
    }

    public Map<ArrayList<DataVal>, Integer> getGroup2Index() {
        return group2Index;
    }

    public Map<IIPair, DPFinalStatistics> getStatisticTimepoints() {
        return statisticTimepoints;
    }

    public FactorCounts getFactorCounts() {
        return factorCounts;
    }

    public void setFactorCounts(FactorCounts factorCounts) {
        this.factorCounts = factorCounts;
    }

    public RecurrentDataStatus getRecurrentDataStatus() {
        return recurrentDataStatus;
    }

    public void setRecurrentDataStatus(RecurrentDataStatus recurrentDataStatus) {
        this.recurrentDataStatus = recurrentDataStatus;
    }

    public DataVal getIncorStaSubjectID() {
        return incorStaSubjectID;
    }

    public void setIncorStaSubjectID(DataVal incorStaSubjectID) {
        this.incorStaSubjectID = incorStaSubjectID;
    }

    public int getTotalSubCount() {
        return totalSubCount;
    }

    public void setTotalSubCount(int totalSubCount) {
        this.totalSubCount = totalSubCount;
    }

    public int getDroppedSubCount() {
        return droppedSubCount;
    }

    public void setDroppedSubCount(int droppedSubCount) {
        this.droppedSubCount = droppedSubCount;
    }
}
