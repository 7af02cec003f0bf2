package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.datarecord.Record;

/**
 * A map-reduce result that a mapper updates with each raw input record.
 */
public interface RawRecordUpdatableResult extends MapReduceResult {

	void updateForRecord(Record record);
}
