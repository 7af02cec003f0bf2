/*
 * Wraps a shared record iterator in a per-channel iterator that checks for and takes the next
 * record inside one lock on the shared iterator, then holds it in a one-record buffer until next
 * hands it out. Without the combined lock, two channels could both see hasNext true and race for
 * the last record. getRecordIterator returns the same wrapper on every call, so all callers of one
 * channel share its buffer.
 */
package com.qualara.ac.demux.strategy.impl;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import org.apache.log4j.Logger;

/**
 * ThreadSafe record channel implementation.
 *
 */
public class ParRecordChannel implements RecordChannel {

    private static final Logger log = Logger.getLogger(ParRecordChannel.class);

    private int idx;
    private DataModel dataModel;
    private ParRecordIterator iterator;

    public ParRecordChannel(int idx, DataModel dataModel, RecordIterator it) {
        super();
        this.idx = idx;
        this.iterator = new ParRecordIterator(it);
        this.dataModel = dataModel;
    }

    @Override
    public String getName() {
        return "demux-channel-" + idx;
    }

    @Override
    public RecordIterator getRecordIterator() {
        return iterator;
    }

    @Override
    public DataModel getDataModel() {
        return dataModel;
    }

    /**
     * Class ParRecordIterator is
     * a threadSafe record iterator.
     *
     */
    private class ParRecordIterator implements RecordIterator {
        private RecordIterator it;
        /**
         * Null means the buffer is empty, so a null from the shared iterator cannot be told apart
         * from no buffered record.
         */
        private Record record = null;
        public ParRecordIterator(RecordIterator it){
            this.it = it;
        }

        public boolean hasNext(){
            if (record != null)
                return true;
            boolean b = false;
            synchronized (it) {
                b = it.hasNext();
                // The record is buffered per channel and kept until next returns it.
                if (b)
                    record = it.next();
            }

            return b;
        }
        public Record next(){
            // At the end this returns null instead of throwing.
            if (record == null && !hasNext())
                return null;
            Record r = record;
            record = null;
            return r;
        }

        @Override
        public float getProgress() {
            return it.getProgress();
        }
    }
}
