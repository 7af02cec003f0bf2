package com.qualara.ac.tsdp.acapi.convertor;

/**
 * How the convertor API is asked for a range of time points: by start and end times (TIME), or
 * by indexes counted from the newest time point (NEWEST).
 */
public enum ApiType {

	TIME, NEWEST;

	/**
	 * Returns the names in declaration order.
	 */
	public static String[] allStringValues() {
		ApiType[] values = ApiType.values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
