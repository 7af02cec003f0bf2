package com.qualara.ac.actimeseries.datetime.detect;

/**
 * Sort orders, each tied to a fixed integer code that fromValue maps back to the constant, or to
 * null for an unknown code.
 */
public enum SortType {
	UNORDERED(0),
	ASCEND(1),
	DESCEND(2);
	
	private int val;
	
	private SortType(int val) {
		this.val = val;
	}
	
	public int getVal() {
		return val;
	}
	
	public static SortType fromValue(int val) {
		for (SortType v : SortType.values()) {
			if (val == v.getVal()) {
				return v;
			}
		}
		
		return null;
	}
	
	/**
	 * Names in declaration order, since toString is not overridden.
	 */
	public static String[] allStringValues() {
		SortType[] values = SortType.values();
		String[] result = new String[values.length];
		int i = 0;
		for (SortType v : SortType.values()) {
			result[i] = v.toString();
			i++;
		}
			
		return result;
	}
}
