/*
 * Holds one configured key match: the input position of a key field, the value to compare it with,
 * and the name used for its output columns.
 */
package com.qualara.ac.restructure;

import com.qualara.datarecord.DataVal;

public class KeyValue {
	private int keyFieldPosition;
	private String outName;
	private DataVal value;
	
	public KeyValue(int keyFieldName, String outName, DataVal value) {
		this.keyFieldPosition = keyFieldName;
		this.outName = outName;
		this.value = value;
	}
	
	public int getKeyFieldPosition() {
		return this.keyFieldPosition;
	}
	public String getOutName() {
		return this.outName;
	}
	public DataVal getValue() {
		return this.value;
	}
}
