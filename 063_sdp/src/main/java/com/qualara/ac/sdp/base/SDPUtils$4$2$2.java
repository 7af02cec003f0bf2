package com.qualara.ac.sdp.base;

import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.datarecord.Record;

class SDPUtils$4$2$2 extends KeyedRecord {
	final SDPUtils$4$2 owner;

	/**
	 * Pairs the key current at construction with the record built just before it.
	 */
	SDPUtils$4$2$2(SDPUtils$4$2 iterator, String key, Record inRec) {
		super(key, inRec);
		this.owner = iterator;
	}
}
