/*
 * Reads the records of one input split lazily. A task context is built from the split provider's
 * settings with a new task attempt id, and HCatalog's record reader is created and initialized on
 * it. The returned iterator advances the reader in hasNext and wraps the reader's current value in
 * next. The reader is closed as soon as it reports no further record, or at once when
 * initialization fails.
 */
package com.qualara.ae.hcatalogcommon;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;

/**
 * Reads the records of one input split through HCatalog's input format.
 */
public class HCatalogRecordProvider {

    /**
     * @return the split's records; the reader is closed once they are all read
     */
    public Iterator<HCatalogRecord> iterator(InputSplit inputSplit, HCatalogRecordProviderContext context)
            throws IOException, InterruptedException {
        TaskAttemptContext taskContext = new TaskAttemptContextImpl(
                HCatalogUtils.toConfiguration(context.getConfiguration()), new TaskAttemptID());
        final RecordReader<WritableComparable, HCatRecord> reader = new HCatInputFormat().createRecordReader(inputSplit,
                taskContext);
        try {
            reader.initialize(inputSplit, taskContext);
        } catch (Throwable e) {
            // Initialization failed, so the reader is closed here before the failure propagates; a
            // failure to close is attached to it as suppressed rather than replacing it.
            try {
                reader.close();
            } catch (IOException | RuntimeException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
        return new Iterator<HCatalogRecord>() {
            // Null means the reader has not been advanced since the last next, so repeated hasNext
            // calls do not skip records; true or false caches the answer of nextKeyValue.
            private Boolean more = null;

            @Override
            public boolean hasNext() {
                if (more == null) {
                    try {
                        more = reader.nextKeyValue();
                        if (!more) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        // Iterator methods cannot throw checked exceptions, so reader failures
                        // surface as IllegalStateException; on interruption the thread's interrupt
                        // flag is set again first.
                        throw new IllegalStateException(e);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(e);
                    }
                }
                return more;
            }

            @Override
            public HCatalogRecord next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Cleared before reading the value so that the following hasNext call advances the
                // reader; getCurrentValue still returns the record the last nextKeyValue reached.
                more = null;
                try {
                    return new HCatalogRecord(reader.getCurrentValue());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
