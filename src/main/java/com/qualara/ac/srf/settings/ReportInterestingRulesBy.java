package com.qualara.ac.srf.settings;

/**
 * How interesting decision rules are reported: the top N by interestingness, or all above a
 * threshold.
 */
public enum ReportInterestingRulesBy {
	TopN, Threshold;

	/**
	 * @return the constant with this exact name, TopN for any other text
	 */
	public static ReportInterestingRulesBy fromString(String str) {
		for (ReportInterestingRulesBy by : values()) {
			if (by.name().equals(str)) {
				return by;
			}
		}
		return TopN;
	}
}
