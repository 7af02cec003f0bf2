package com.qualara.ac.association.record;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

/**
 * A record of the director's result: the id of an event location (integer field eventID) where
 * a top rule holds.
 */
public class GSARRecord implements Record {
	private final DataVal[] fields = new DataVal[1];

	public void setField(int index, Long value) {
		fields[index] = new IntVal(value);
	}

	@Override
	public DataVal getField(int index) {
		return fields[index];
	}

	@Override
	public int getNumFields() {
		return fields.length;
	}
}
