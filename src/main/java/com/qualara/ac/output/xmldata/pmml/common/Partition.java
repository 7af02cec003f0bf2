/*
 * Represents one named partition with a size and per-field statistics. The statistics are kept
 * both as the list given to setPartitionFieldStatsList and as a map keyed by field name for
 * getPartitionStatsForField.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Copyright
public class Partition {

    private String name;

    private double size;

    private List<PartitionFieldStats> partitionFieldStatsList;

    private Map<String, PartitionFieldStats> partitionFieldStatsMap;

    public Partition() {
        // The map is created here so setPartitionFieldStatsList can add to it on the first call.
        partitionFieldStatsMap = new HashMap<String, PartitionFieldStats>();
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public List<PartitionFieldStats> getPartitionFieldStatsList() {
        return partitionFieldStatsList;
    }

    public void setPartitionFieldStatsList(List<PartitionFieldStats> partitionFieldStatsList) {
        this.partitionFieldStatsList = partitionFieldStatsList;
        // Entries are added without clearing the map, so fields from an earlier list stay. A
        // repeated field name keeps the last stats.
        for (PartitionFieldStats pfs : partitionFieldStatsList) {
            partitionFieldStatsMap.put(pfs.getField(), pfs);
        }

    }

    public Map<String, PartitionFieldStats> getPartitionFieldStatsMap() {
        return partitionFieldStatsMap;
    }

    public String getName() {
        return name;
    }

    public PartitionFieldStats getPartitionStatsForField(String fieldName) {
        return partitionFieldStatsMap.get(fieldName);
    }
}
