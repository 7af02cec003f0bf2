/*
 * A keyed record holding the key and record built by a ZipRecordIterator, plus a reference back to
 * that iterator.
 */
package com.qualara.ac.sdp.base;

import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.datarecord.Record;

class ZipKeyedRecord extends KeyedRecord {
	final ZipRecordIterator owner;

	ZipKeyedRecord(ZipRecordIterator iterator, String key, Record inRec) {
		super(key, inRec);
		this.owner = iterator;
	}
}
