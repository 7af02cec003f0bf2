package com.qualara.ac.ppm.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.List;

/**
 * A mapper that maps all records of its input at once and hands back the records it emits.
 */
public interface CollectionMapper {

	/**
	 * Prepares the mapper before any record is mapped.
	 */
	void initMapper(Parameters parameters, VarList varList, DataInput sharedData);

	/**
	 * Maps every record of the iterator.
	 */
	void processRecords(RecordIterator recordIterator);

	/**
	 * @return the records emitted for the mapped records
	 */
	List<MultiSortRecord> getMapperResults();
}
