package com.qualara.analyticframework.api.pull;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * A record with a key. Map output records carrying keys reach the reduce stream grouped by key.
 */
public class KeyedRecord implements Record {
    private final String key;
    private final Record record;

    public KeyedRecord(String key, Record record) {
        this.key = key;
        this.record = record;
    }

    public String getKey() {
        return key;
    }

    public Record getRecord() {
        return record;
    }

    @Override
    public DataVal getField(int index) {
        return record.getField(index);
    }

    @Override
    public int getNumFields() {
        return record.getNumFields();
    }
}
