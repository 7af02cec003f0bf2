/*
 * Presents several records as one flat record, laying their fields end to end in list order. A
 * global position maps to one record plus an offset: records of 3 and 2 fields give 5 fields, and
 * position 4 is field 1 of the second. numFields caches the total and is adjusted whenever a
 * record is added or replaced.
 */
package com.qualara.ac.acpmml.record;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChainedRecord implements Record {

	public ChainedRecord(Record record) {
		addRecord(record);
	}

	public ChainedRecord(Record... records) {
		this(Arrays.asList(records));
	}

	/**
	 * Only non-null entries are counted; getField and setField call getNumFields on every entry,
	 * so any null slot must be filled through setRecord before they are used.
	 */
	public ChainedRecord(int size) {
		ACUtils.resize(records, size);
		this.numFields = 0;
		for (Record record : this.records) {
			if (record != null) {
				numFields += record.getNumFields();
			}
		}
	}

	public ChainedRecord(List<Record> records) {
		for (Record record : records) {
			addRecord(record);
		}
	}

	public void addRecord(Record record) {
		this.records.add(record);
		numFields += record.getNumFields();
	}

	public void setRecord(int pos, Record record) {
		// An out-of-range position is ignored without error.
		if (pos < 0 || pos >= this.records.size()) {
			return;
		}
		if (this.records.get(pos) != null) {
			numFields -= this.records.get(pos).getNumFields();
		}
		this.records.set(pos, record);
		// The new record must not be null, since its field count is added.
		this.numFields += record.getNumFields();
	}

	public Record getRecord(int pos) {
		return this.records.get(pos);
	}


	public int getNumRecords() {
		return this.records.size();
	}

	@Override
	public DataVal getField(int pos) {
		DataVal result = null;
		int index = 0;
		for (Record record : records) {
			// Returns null when the position is negative or beyond the last field.
			if (pos >= index && pos < index + record.getNumFields()) {
				result = record.getField(pos - index);
				break;
			} else {
				index += record.getNumFields();
			}
		}
		return result;
	}

	public boolean setField(int pos, DataVal val) {
		int index = 0;
		for (Record record : records) {
			if (pos >= index && pos < index + record.getNumFields()) {
				// Writes go through writable, chained, or encoded-wrapping-chained records; true
				// is returned once the position falls in a record, whether or not its type
				// accepted the write.
				if (record instanceof WriteableRecord) {
					((WriteableRecord) record).setField(pos - index, val);
				} else if (record instanceof EncodedRecord
						&& ((EncodedRecord) record).record instanceof ChainedRecord) {
					((ChainedRecord) ((EncodedRecord) record).record)
							.setField(pos - index, val);
				} else if (record instanceof ChainedRecord) {
					((ChainedRecord) record).setField(pos - index, val);
				}
				return true;
			} else {
				index += record.getNumFields();
			}
		}
		return false;
	}

	@Override
	public int getNumFields() {
		return this.numFields;
	}

	protected List<Record> records = new ArrayList<Record>();
	protected int numFields = 0;
}
