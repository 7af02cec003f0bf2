package com.qualara.ac.acbase.channels;

import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Records kept in memory so that a later pass of an iterative analysis can read them again
 * without reading its input. Each added record is copied, so the producer may reuse its buffers.
 * The cache is handed on in-process through a CachedRecordChannel.
 */
public class CachedRecords {

    private final List<DataVal[]> records = new ArrayList<DataVal[]>();

    /**
     * Appends a copy of the record's values.
     */
    public void add(Record record) {
        DataVal[] values = new DataVal[record.getNumFields()];
        for (int i = 0; i < values.length; i++) {
            values[i] = record.getField(i);
        }
        records.add(values);
    }

    public int size() {
        return records.size();
    }

    public Record get(int index) {
        final DataVal[] values = records.get(index);
        return new Record() {
            @Override
            public DataVal getField(int pos) {
                return values[pos];
            }

            @Override
            public int getNumFields() {
                return values.length;
            }
        };
    }

    /**
     * A new pass over the cached records, in the order they were added.
     */
    public RecordIterator getRecordIterator() {
        return new RecordIterator() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < records.size();
            }

            @Override
            public Record next() {
                return get(next++);
            }

            @Override
            public float getProgress() {
                return records.isEmpty() ? 1f : (float) next / records.size();
            }
        };
    }
}
