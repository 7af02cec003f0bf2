package com.qualara.ac.ebtspe.mr.mapper;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * A map output record: the fields the reducers sort and group on, then the other fields, as
 * SortConfig lays them out.
 */
public class MultiKeySortRecord implements Record {
	private final List<DataVal> values;

	public MultiKeySortRecord(List<DataVal> values) {
		this.values = values;
	}

	@Override
	public DataVal getField(int index) {
		return values.get(index);
	}

	@Override
	public int getNumFields() {
		return values.size();
	}
}
