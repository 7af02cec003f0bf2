package com.qualara.ac.distinct.reducer;

import com.qualara.ac.distinct.common.DistinctData;
import com.qualara.ae.mapreduce.common.sort.SortableBinRecord;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

/**
 * IncludeFirstIterator is a <code>RecordIterator</code> used to implement the "include the first" option.
 * It's a special case of <code>DistinctIterator</code>.
 */
public class IncludeFirstIterator  extends DistinctIterator {

    /**
     * First record of the group not yet returned, or null once the input is exhausted.
     */
    private Record firstRecordInGroup;

    public IncludeFirstIterator(RecordIterator recordIterator, DistinctData data) {
        super(recordIterator, data);

        if(recordIterator.hasNext()) {
            firstRecordInGroup = recordIterator.next();
        } else {
            firstRecordInGroup = null;
        }
    }

    @Override
    public boolean hasNext() {
        return !cancel && firstRecordInGroup != null;
    }

    @Override
    public Record next() {
        if(cancel) {
            return null;
        }

        // cachedRecord is the first record with the lowest sort key in the current group.
        Record cachedRecord = firstRecordInGroup;
        SortableBinRecord groupByKey = makeGroupByKey(firstRecordInGroup);
        SortableBinRecord cachedSortByKey = makeSortByKey(firstRecordInGroup);

        firstRecordInGroup = null;

        while(recordIterator.hasNext()) {
            Record currentRecord = recordIterator.next();
            SortableBinRecord nextGroupByKey = makeGroupByKey(currentRecord);

            // group-by fields changed; we're done with the current group of records
            if(groupByKey.compareTo(nextGroupByKey) != 0) {
                // This record opens the next group. It is kept so the read that ended this group
                // does not lose it.
                firstRecordInGroup = currentRecord;
                break;
            }

            SortableBinRecord currentSortByKey = makeSortByKey(currentRecord);

            // The strict comparison keeps the earliest of tied records. For sort keys 2, 1, 1, the
            // first 1 is returned.
            if(currentSortByKey.compareTo(cachedSortByKey) < 0) {
                cachedRecord = currentRecord;
                cachedSortByKey = currentSortByKey;
            }
        }

        return cachedRecord;
    }
}
