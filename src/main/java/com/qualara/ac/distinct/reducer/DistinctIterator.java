/*
 * Holds what both distinct options share: the wrapped reducer input, a cancel flag that subclasses
 * check in hasNext and next, and builders for group-by and sort-by comparison keys. Column indexes
 * and directions for those keys are read once from DistinctData at construction, and progress is
 * reported straight from the wrapped input.
 */
package com.qualara.ac.distinct.reducer;

import com.qualara.ac.distinct.common.DistinctData;
import com.qualara.ae.mapreduce.common.sort.SortableBinRecord;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Cancelable;

/**
 * A base class for the distinct implementation. Subclass handles code specific to a particular option.
 */
public abstract class DistinctIterator implements RecordIterator, Cancelable {

    private final int[] groupByIndexes;
    private final SortSpec.Direction[] groupByDirections;
    private final int[] sortByIndexes;
    private final SortSpec.Direction[] sortByDirections;

    protected final RecordIterator recordIterator;
    /**
     * Once set by cancel, both subclasses report no further records and next returns null.
     */
    protected boolean cancel = false;

    public DistinctIterator(RecordIterator recordIterator, DistinctData data) {
        this.recordIterator = recordIterator;

        groupByIndexes = data.getGroupByIndexes();
        groupByDirections = data.getGroupByDirections();
        sortByIndexes = data.getSortByIndexes();
        sortByDirections = data.getSortByDirections();
    }

    @Override
    public float getProgress() {
        return recordIterator.getProgress();
    }

    @Override
    public void cancel() {
        cancel = true;
    }

    /**
     * Each call builds a new key pairing the record with the group-by indexes and directions;
     * subclasses compare these keys to find group boundaries.
     */
    protected SortableBinRecord makeGroupByKey(Record record) {
        return new SortableBinRecord(groupByIndexes, groupByDirections, record);
    }

    protected SortableBinRecord makeSortByKey(Record record) {
        return new SortableBinRecord(sortByIndexes, sortByDirections, record);
    }
}
