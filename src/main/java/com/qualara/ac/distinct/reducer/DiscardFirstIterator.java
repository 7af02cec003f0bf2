/*
 * Emits every record of the input except one per group: for each run of consecutive records
 * sharing a group-by key, the earliest record with the lowest sort-by key is held back and
 * dropped. One record of lookahead is kept, so hasNext answers from a prefetched record, and a
 * group of a single record yields nothing.
 */
package com.qualara.ac.distinct.reducer;

import com.qualara.ac.distinct.common.DistinctData;
import com.qualara.ae.mapreduce.common.sort.SortableBinRecord;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

/**
 * DiscardFirstIterator is a <code>RecordIterator</code> used to implement the "discard the first" option.
 * It's a special case of <code>DistinctIterator</code>.
 */
class DiscardFirstIterator extends DistinctIterator {

    private Record nextRecordToReturn;
    /**
     * The current group's candidate for discarding, which is its lowest-sort-key record seen so
     * far.
     */
    private Record cachedRecord;
    private SortableBinRecord cachedGroupByKey;
    private SortableBinRecord cachedSortByKey;

    public DiscardFirstIterator(RecordIterator recordIterator, DistinctData data) {
        super(recordIterator, data);

        if(recordIterator.hasNext()) {
            cachedRecord = recordIterator.next();
            cachedGroupByKey = makeGroupByKey(cachedRecord);

            // The first record only seeds the cache, because findNextRecord needs a group key to
            // compare against.
            nextRecordToReturn = findNextRecord();
        } else {
            nextRecordToReturn = null;
        }
    }

    @Override
    public boolean hasNext() {
        return !cancel && nextRecordToReturn != null;
    }

    @Override
    public Record next() {
        if(cancel) {
            return null;
        }

        Record returnRecord = nextRecordToReturn;
        nextRecordToReturn = findNextRecord();

        return returnRecord;
    }

    private Record findNextRecord() {
        if(!recordIterator.hasNext()) {
            return null;
        }

        Record currentRecord = recordIterator.next();
        SortableBinRecord currentGroupByKey = makeGroupByKey(currentRecord);

        // A differing group key starts a new group, so the old cached record was that group's only
        // record and is dropped unseen.
        while(currentGroupByKey.compareTo(cachedGroupByKey) != 0) {
            if(!recordIterator.hasNext()) {
                return null;
            }

            cachedRecord = currentRecord;
            cachedGroupByKey = currentGroupByKey;

            currentRecord = recordIterator.next();
            currentGroupByKey = makeGroupByKey(currentRecord);
        }

        SortableBinRecord currentSortyByKey = makeSortByKey(currentRecord);
        cachedSortByKey = makeSortByKey(cachedRecord);

        // Ties go to the current record, so the first of equal lowest keys stays cached; e.g. sort
        // keys 3, 1, 2 in one group return 3, then 2, and 1 is dropped at the group's end.
        if(currentSortyByKey.compareTo(cachedSortByKey) >= 0) {
            return currentRecord;
        } else {
            Record returnRecord = cachedRecord;

            cachedRecord = currentRecord;
            cachedGroupByKey = currentGroupByKey;
            cachedSortByKey = currentSortyByKey;

            return returnRecord;
        }
    }
}
