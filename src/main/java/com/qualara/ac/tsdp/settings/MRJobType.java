package com.qualara.ac.tsdp.settings;

/**
 * The map-reduce jobs of TSDP: COMPUTING detects the metadata of the data, TRANSPOSE builds the series; UNKNOWN means no job is left.
 */
public enum MRJobType {

	UNKNOWN, COMPUTING, TRANSPOSE;

	/**
	 * Returns the names in declaration order.
	 */
	public static String[] allStringValues() {
		MRJobType[] values = MRJobType.values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
