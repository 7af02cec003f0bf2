/*
 * A fixed-size, array-backed writable record; the array passed to the constructor and the one
 * returned by values() are the same object as the record's storage, so writes through either side
 * are shared.
 */
package com.qualara.ac.acpmml.record;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.Arrays;

public class ScoreRecord implements Record, WriteableRecord {
	protected DataVal[] values;

	public ScoreRecord(int size) {
		values = new DataVal[size];
	}

	public ScoreRecord(DataVal[] values) {
		this.values = values;
	}

	@Override
	public DataVal getField(int pos) {
		// A negative position gives null instead of throwing; a position past the end still
		// throws.
		if(pos >= 0)
		{
			return values[pos];
		}
		return null;
	}

	/**
	 * Grows (or cuts) the record to size fields, keeping the values it holds.
	 */
	public void resize(int size) {
		// Example: resizing a 3-field record to 5 keeps the three values and adds two nulls.
		values = Arrays.copyOf(values, size);
	}

	@Override
	public int getNumFields() {
		return values.length;
	}

	@Override
	public WriteableRecord setField(int pos, DataVal value) {
		// Negative positions are ignored here, while the typed setters below do not check them.
		if(pos >= 0)
		{
			values[pos] = value;
		}
		return this;
	}

	@Override
	public WriteableRecord setField(int pos, String value) {
		values[pos] = new StringVal(value);
		return this;
	}

	@Override
	public WriteableRecord setField(int pos, long value) {
		values[pos] = new IntVal(value);
		return this;
	}

	@Override
	public WriteableRecord setField(int pos, int value) {
		values[pos] = new IntVal(value);
		return this;
	}

	@Override
	public WriteableRecord setField(int pos, double value) {
		values[pos] = new RealVal(value);
		return this;
	}


	public void clear() {
		Arrays.fill(values, null);

	}

	public void clear(int pos) {
		values[pos] = null;
	}

	public DataVal[] values() {
		return values;
	}
}
