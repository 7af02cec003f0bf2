package com.qualara.ac.stp.mr;

import com.qualara.ac.ppm.mr.MultiSortRecord;

import java.util.List;

/**
 * A partial result that travels between map and reduce as records sorted by its keys: it writes
 * itself as such records and is rebuilt from them one at a time.
 */
public interface MultiSortRecordable {

	/**
	 * @return the records that carry this result
	 */
	List<MultiSortRecord> generateMultiSortRecordList();

	/**
	 * Adds the part of a result one record carries.
	 */
	void readMultiSortRecord(MultiSortRecord multiSortRecord);
}
