package com.qualara.analyticframework.api.pull;

/**
 * A record iterator whose records carry keys.
 */
public interface KeyedRecordIterator extends RecordIterator {
    @Override
    KeyedRecord next();
}
