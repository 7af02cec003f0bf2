package com.qualara.ac.tsdp.group;

/**
 * The group functions that combine the values falling into one time point of a series.
 */
public enum GroupFunType {

	MEAN, SUM, MODE, MIN, MAX;

	/**
	 * Returns the names in declaration order.
	 */
	public static String[] allStringValues() {
		GroupFunType[] values = GroupFunType.values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
