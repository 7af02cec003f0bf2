/*
 * Fixed pair of values written to flag columns when a record's key field matches or does not
 * match, plus the storage those columns declare.
 */
package com.qualara.ac.restructure;

import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;

public class OutValues {
	private final DataVal tValue;
	private final DataVal fValue;
	private final Storage storage;
	
	public OutValues(DataVal t, DataVal f, Storage storage) {
		this.tValue = t;
		this.fValue = f;
		this.storage = storage;
	}
	
	public DataVal getT() {
		return tValue;
	}
	public DataVal getF() {
		return fValue;
	}
	public Storage getStorage() {
		return storage;
	}
}
