/*
 * Collects arrays of output statistics per field, keyed by FieldID, with binary serialization and
 * a merge for combining partial results. Merging concatenates the arrays of fields present on both
 * sides, so statistics from several sources build up per field. addStats, by contrast, replaces
 * any array already stored for the field. The serialized form is an entry count followed by a
 * FieldID and its array for each entry.
 */
package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.output.OutputStats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StatsManager implements ACSerializable, Mergeable<StatsManager> {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
    
    public StatsManager() {
        // Default initial capacity is 10 entries; the map still grows as needed.
        this(10);
    }
    public StatsManager(int size) {
        statsArrays = new HashMap<FieldID, OutputStats[]>(size);
    }
    
    public OutputStats[] getStatsArrays(FieldID fid) {
        return statsArrays.get(fid);
    }
    
    public void addStats(FieldID fid, OutputStats model) {
        // A single statistic is wrapped in a one-element array, replacing any array already held
        // for fid.
        OutputStats [] models = {model};
        statsArrays.put(fid, models);
    }

    public void addStats(FieldID fid, OutputStats [] models) {
        statsArrays.put(fid, models);
    }

    public Set<Map.Entry<FieldID, OutputStats[]>> entrySet() {
        return statsArrays.entrySet();
    }
    
    public int size() {
        return statsArrays.size();
    }
    
    public void clear() {
        statsArrays.clear();
    }
    private Map<FieldID, OutputStats[]> statsArrays;

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Reads back what writeObject writes; the current map is discarded, not merged into, and
        // this object is returned.
        int Arrayslen = dataInput.readInt();
        statsArrays = new HashMap<FieldID, OutputStats[]>(Arrayslen);
        for (int i = 0; i < Arrayslen; ++i) {
            statsArrays.put(ACSerializationUtils.readObject(FieldID.class, dataInput)
                     , ACSerializationUtils.readObjectArray(OutputStats.class, dataInput));
        }
        return this;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(statsArrays.size());
        for (Map.Entry<FieldID, OutputStats[]> entry : statsArrays.entrySet()) {
            ACSerializationUtils.writeObject(FieldID.class, entry.getKey(), dataOutput);
            ACSerializationUtils.writeObjectArray(OutputStats.class, entry.getValue(), dataOutput);
        }
    }

    public int getNMerged() {
        // Always 0; merge keeps no count.
        return 0;
    }

    @Override
    public void merge(StatsManager result) {
        // Takes the union of both key sets so each field from either side is visited once.
        Set<FieldID> allNames = new HashSet<FieldID>();
        allNames.addAll(statsArrays.keySet());
        allNames.addAll(result.statsArrays.keySet());

        Iterator<FieldID> it = allNames.iterator();
        while (it.hasNext()) {
            FieldID name = it.next();
            OutputStats [] existingStats = statsArrays.get(name);
            OutputStats [] incomingStats = result.statsArrays.get(name);
            // Example: an existing array of 2 and an incoming array of 3 become a new array of 5,
            // with existing entries at 0–1 and incoming ones at 2–4.
            if (null != existingStats && null != incomingStats) {
                OutputStats [] mergedStats = new OutputStats[existingStats.length + incomingStats.length];
                System.arraycopy(existingStats, 0, mergedStats, 0, existingStats.length);
                System.arraycopy(incomingStats, 0, mergedStats, existingStats.length, incomingStats.length);
                statsArrays.put(name, mergedStats);
            } else {
                // Fields found only in the incoming manager take its array object itself, and
                // fields found only here are left unchanged.
                if (null != incomingStats) {
                    statsArrays.put(name, result.statsArrays.get(name));
                }
            }
        }

    }
}
