/*
 * Wraps a record channel so that the first pass read to its end keeps each record, and every later
 * getRecordIterator call replays that list instead of reading the source. Until a pass finishes,
 * each call opens a fresh source iterator, and the first pass to finish fixes the cache.
 */
package com.qualara.analyticframework.cache;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache a stream executor keeps for the record channels its components read more than once:
 * a cached channel reads its source once, keeping copies of the records, and later passes read
 * the copies.
 */
public class CacheManager {

    /**
     * A channel over the same records that reads the source only on its first complete pass.
     */
    public RecordChannel cache(final RecordChannel source) {
        return new RecordChannel() {
            // Null until some pass sees hasNext() return false; guarded by the channel's monitor.
            private List<Record> records = null;

            @Override
            public String getName() {
                return source.getName();
            }

            @Override
            public DataModel getDataModel() {
                return source.getDataModel();
            }

            @Override
            public synchronized RecordIterator getRecordIterator() {
                if (records != null)
                    return iterate(records);
                // Each uncached call gets its own source iterator and its own list, so passes
                // running at the same time do not mix their records.
                final RecordIterator it = source.getRecordIterator();
                final List<Record> kept = new ArrayList<Record>();
                return new RecordIterator() {
                    @Override
                    public boolean hasNext() {
                        boolean more = it.hasNext();
                        // A pass abandoned before its end never reaches here, so its records are
                        // dropped and the next call reads the source again.
                        if (!more)
                            complete(kept);
                        return more;
                    }

                    @Override
                    public Record next() {
                        Record r = it.next();
                        // Null records are handed on but not kept, so a replay skips them.
                        if (r != null)
                            kept.add(copy(r));
                        return r;
                    }

                    @Override
                    public float getProgress() {
                        return it.getProgress();
                    }
                };
            }

            private synchronized void complete(List<Record> kept) {
                // The first completed pass wins; a later one finishing does not replace the list.
                if (records == null)
                    records = kept;
            }
        };
    }

    private static RecordIterator iterate(final List<Record> records) {
        return new RecordIterator() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < records.size();
            }

            @Override
            public Record next() {
                return records.get(next++);
            }

            @Override
            public float getProgress() {
                // Example: with 4 cached records progress is 0 before any next(), 0.5 after two
                // and 1 after four; an empty cache reports 1 at once.
                return records.isEmpty() ? 1f : (float) next / records.size();
            }
        };
    }

    private static Record copy(Record r) {
        // Reads each field once into an array, keeping the values getField returned at that
        // moment.
        final DataVal[] values = new DataVal[r.getNumFields()];
        for (int i = 0; i < values.length; i++)
            values[i] = r.getField(i);
        return new Record() {
            @Override
            public DataVal getField(int index) {
                return values[index];
            }

            @Override
            public int getNumFields() {
                return values.length;
            }
        };
    }
}
