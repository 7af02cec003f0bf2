package com.qualara.analyticframework.api.pull;

import com.qualara.datarecord.Record;

/**
 * Pulls records one at a time; getProgress tells how far through its input it is (0 to 1).
 */
public interface RecordIterator {
    boolean hasNext();

    Record next();

    float getProgress();
}
