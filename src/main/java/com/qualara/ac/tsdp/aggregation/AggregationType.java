package com.qualara.ac.tsdp.aggregation;

/**
 * How the input points of one output point are aggregated; each name is also a GroupFunType.
 */
public enum AggregationType {

	SUM, MEAN, MODE, MIN, MAX;

	/**
	 * Returns the names in declaration order.
	 */
	public static String[] allStringValues() {
		AggregationType[] values = AggregationType.values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
