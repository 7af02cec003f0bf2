/*
 * Lists the missing-value imputation methods; allStringValues returns their names in declaration
 * order, from NONE to LINEAR_TREND.
 */
package com.qualara.ac.tsdp.missimputing;

public enum MissImputingType {

	NONE, LINEAR_INTERP, SERIES_MEAN, K_MEAN, K_MEDIAN, LINEAR_TREND;

	public static String[] allStringValues() {
		MissImputingType[] values = MissImputingType.values();
		String[] result = new String[values.length];

		int i = 0;
		for (MissImputingType v : values) {
			result[i] = v.toString();
			i++;
		}
		return result;
	}
}
