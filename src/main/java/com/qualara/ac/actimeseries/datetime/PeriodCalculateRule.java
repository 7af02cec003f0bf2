/*
 * Enumerates three options, each tied to an int code from 1 to 3 that fromValue maps back,
 * returning null for any other code.
 */
package com.qualara.ac.actimeseries.datetime;

public enum PeriodCalculateRule {
	OPT_0(1), OPT_1(2), OPT_2(3);

	private int val;

	private PeriodCalculateRule(int val) {
		this.val = val;
	}

	public int getVal() {
		return val;
	}

	public static PeriodCalculateRule fromValue(int val) {
		for (PeriodCalculateRule v : values()) {
			if (val == v.getVal()) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Constant names in declaration order.
	 */
	public static String[] allStringValues() {
		PeriodCalculateRule[] values = PeriodCalculateRule.values();
		String[] result = new String[values.length];
		int resultIndex = 0;
		for (PeriodCalculateRule v : values) {
			result[resultIndex] = v.toString();
			resultIndex++;
		}
		return result;
	}
}
