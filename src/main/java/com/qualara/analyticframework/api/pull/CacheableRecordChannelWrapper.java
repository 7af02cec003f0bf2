package com.qualara.analyticframework.api.pull;

import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a channel that can be read only once (its records come from a single-pass source) readable
 * any number of times: the wrapped channel's getRecordIterator is called once, and the records it
 * gives are kept in memory as they are read, so every pass sees the same records from the start.
 * Passes may overlap; a pass that gets ahead of the others reads on from the wrapped channel.
 * Records are kept as copies of their values (a KeyedRecord keeps its key), so a source that
 * reuses its record objects does not change what was read.
 */
public class CacheableRecordChannelWrapper implements RecordChannel {
    private final RecordChannel channel;
    private final List<Record> cache = new ArrayList<Record>();
    private RecordIterator source;
    private boolean exhausted = false;

    public CacheableRecordChannelWrapper(RecordChannel channel) {
        this.channel = channel;
    }

    @Override
    public String getName() {
        return channel.getName();
    }

    @Override
    public DataModel getDataModel() {
        return channel.getDataModel();
    }

    @Override
    public RecordIterator getRecordIterator() {
        return new RecordIterator() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return available(next);
            }

            @Override
            public Record next() {
                return hasNext() ? cache.get(next++) : null;
            }

            @Override
            public float getProgress() {
                synchronized (CacheableRecordChannelWrapper.this) {
                    if (exhausted)
                        return cache.isEmpty() ? 1f : (float) next / cache.size();
                    // While the wrapped channel is still being read, its progress is the best guess.
                    return source == null ? 0f : source.getProgress();
                }
            }
        };
    }

    /**
     * True when record number index exists, reading it from the wrapped channel if it is not kept
     * yet.
     */
    private synchronized boolean available(int index) {
        while (index >= cache.size()) {
            if (exhausted)
                return false;
            if (source == null)
                source = channel.getRecordIterator();
            if (source != null && source.hasNext()) {
                Record r = source.next();
                if (r != null)
                    cache.add(copy(r));
            } else {
                exhausted = true;
            }
        }
        return true;
    }

    private static Record copy(Record r) {
        if (r instanceof KeyedRecord)
            return new KeyedRecord(((KeyedRecord) r).getKey(), copy(((KeyedRecord) r).getRecord()));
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
