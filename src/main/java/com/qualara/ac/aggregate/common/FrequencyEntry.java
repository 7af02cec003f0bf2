/*
 * Holds one counted value of one field for one key, and writes it out as an intermediate record
 * that FrequencyAccumulator.updateFromIntermediateRecord reads back.
 */
package com.qualara.ac.aggregate.common;

import com.qualara.ac.aggregate.mapper.AggregateKey;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

public class FrequencyEntry {
	
	
	private final AggregateKey key;
	private final int fieldPos;
	private final DataVal data;
	private final Double frequency;
	
	public FrequencyEntry(AggregateKey key, int fieldPos, DataVal data, Double frequency) {
		this.key = key;
		this.fieldPos = fieldPos;
		this.data = data;
		this.frequency = frequency;
	}

	public String getStringEncodedKey() {
		return key.getKey();
	}

	/**
	 * Builds a record of N+5 fields for N data model fields: the constant IntVal 2 and a null
	 * real, N null slots with the key values placed at keyIndexes[i]+2, then fieldPos, the value
	 * and the frequency. keyIndexes must list the key fields in the same order as the key's own
	 * fields.
	 */
	public Record dumpToRecord(DataModel dataModel, int[] keyIndexes) {
		List<DataVal> fields = new ArrayList<DataVal>();
		// two header fields precede the data model fields
		fields.add(new IntVal(2));
		fields.add(RealVal.makeNull());
		for (int i = 0; i < dataModel.getFields().getNumberOfFields(); i++) {
			fields.add(IntVal.makeNull());
		}
		for (int i = 0; i < keyIndexes.length; i++) {
			fields.set(keyIndexes[i] + 2, key.getField(i));
		}
		fields.add(new IntVal(fieldPos));
		fields.add(data);
		fields.add(new RealVal(frequency));
		return new Record() {

			@Override
			public DataVal getField(int pos) {
				return fields.get(pos);
			}

			@Override
			public int getNumFields() {
				return fields.size();
			}
		};
	}

}
