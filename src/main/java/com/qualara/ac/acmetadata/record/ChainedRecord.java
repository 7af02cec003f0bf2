package com.qualara.ac.acmetadata.record;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A record made of other records laid end to end: its fields are the fields of the first record,
 * then those of the second, and so on. Scoring uses it to show a model the input record followed
 * by results computed so far without copying values. The parts are held by reference, so changing
 * a part changes what this record shows; an empty slot (null) has no fields.
 */
public class ChainedRecord implements Record {

    private final List<Record> records;

    /**
     * Creates a record chaining the given records, in order.
     */
    public ChainedRecord(Record... records) {
        this.records = new ArrayList<Record>(Arrays.asList(records));
    }

    /**
     * Creates a record with the given number of empty slots, to be filled with
     * {@link #setRecord(int, Record)}.
     */
    public ChainedRecord(int numRecords) {
        this.records = new ArrayList<Record>(numRecords);
        for (int i = 0; i < numRecords; i++) {
            this.records.add(null);
        }
    }

    /**
     * Appends a record after the current ones.
     */
    public void addRecord(Record record) {
        records.add(record);
    }

    /**
     * @return the record in the given slot (may be null)
     */
    public Record getRecord(int index) {
        return records.get(index);
    }

    /**
     * Puts a record into the given slot, replacing what was there.
     */
    public void setRecord(int index, Record record) {
        records.set(index, record);
    }

    /**
     * @return the number of chained records (slots)
     */
    public int getNumRecords() {
        return records.size();
    }

    @Override
    public DataVal getField(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Field index: " + index);
        }
        int offset = index;
        for (Record record : records) {
            if (record == null) {
                continue;
            }
            int n = record.getNumFields();
            if (offset < n) {
                return record.getField(offset);
            }
            offset -= n;
        }
        throw new IndexOutOfBoundsException("Field index: " + index + ", number of fields: " + getNumFields());
    }

    @Override
    public int getNumFields() {
        int n = 0;
        for (Record record : records) {
            if (record != null) {
                n += record.getNumFields();
            }
        }
        return n;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ChainedRecord[");
        int n = getNumFields();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(getField(i));
        }
        return sb.append(']').toString();
    }
}
