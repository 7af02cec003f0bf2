/*
 * A one-field record whose value is built once, at construction, by advancing its owning
 * ZipRecordIterator; every column index returns that same zipped opaque value.
 */
package com.qualara.ac.sdp.base;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

class ZipRecord implements Record {
	//The same one value
	OpaqueVal value;
	final ZipRecordIterator owner;

	ZipRecord(ZipRecordIterator iterator) {
		this.owner = iterator;
		value = this.owner.buildValue();
	}

	public DataVal getField(int column) {
		return value;
	}

	public int getNumFields() {
		return 1;
	}
}
