package com.qualara.ac.distinct.reducer;

import com.qualara.ac.distinct.common.DistinctData;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Cancelable;

import org.apache.log4j.Logger;

/**
 * DistinctReduceRecordsIterator is a <code>RecordIterator</code> used to read the output
 * of the reduce step of the distinct job.
 *
 */
public class DistinctReduceRecordsIterator implements RecordIterator, Cancelable {
    @SuppressWarnings({"unused"})
    private static final Logger log = Logger.getLogger(DistinctReduceRecordsIterator.class);

    private DistinctIterator realIterator;
    private DistinctData data;


    /**
     * Constructor, creates a <code>DistinctReduceRecordsIterator</code> to read the reducer output.
     *
     * @param recordIterator    the <code>RecordIterator</code> for the reducer output
     * @param data              holds the distinct settings
     */
    public DistinctReduceRecordsIterator(RecordIterator recordIterator, DistinctData data) {
        this.data = data;

        // Select the implementation based on the include-first option.
        if(this.data.includeFirst()) {
            // Both implementations read ahead from recordIterator in their constructors, so input
            // is consumed here, before the first hasNext call.
            realIterator = new IncludeFirstIterator(recordIterator, data);
        } else {
            realIterator = new DiscardFirstIterator(recordIterator, data);
        }
    }

    @Override
    public boolean hasNext() {
        // Only delegates here; the cancel and end-of-input behaviour comes from realIterator.
        return realIterator.hasNext();
    }

    @Override
    public Record next() {
        Record ret = realIterator.next();
        return ret;
    }

    @Override
    public float getProgress() {
        return realIterator.getProgress();
    }

    @Override
    public void cancel() {
        realIterator.cancel();
    }
}
