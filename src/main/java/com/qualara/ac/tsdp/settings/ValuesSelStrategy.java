package com.qualara.ac.tsdp.settings;

/**
 * Which values of the series are kept: all (NONE), the oldest or newest ones, or those in a time range.
 */
public enum ValuesSelStrategy {

	NONE, OLDEST, NEWEST, TIME;

	/**
	 * Returns the names in declaration order.
	 */
	public static String[] allStringValues() {
		ValuesSelStrategy[] values = ValuesSelStrategy.values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
