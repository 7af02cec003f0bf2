/*
 * Lists the aggregation intervals in a fixed order. The range checks compare ordinals, so
 * reordering the constants changes which intervals count as standard calendar units.
 */
package com.qualara.ac.actimeseries.datetime;

/**
 * Enumeration represents the intervalType aggregation option
 */
public enum TimeInterval {
	UNKNOWN, SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, QUARTER, YEAR, CYCLIC_PERIOD;
	
	public static boolean isStdDateTime(final TimeInterval interval) {
		// Standard means SECOND through YEAR inclusive. UNKNOWN and CYCLIC_PERIOD are excluded.
		boolean result = false;
		if (interval.ordinal() >= TimeInterval.SECOND.ordinal() 
				&& interval.ordinal() <= TimeInterval.YEAR.ordinal()) {
			result = true;
		}
		return result;
	}
	
	public static boolean isNonStdDateTime(final TimeInterval interval) {
		boolean result = false;
		// The range has one member, so only CYCLIC_PERIOD passes. UNKNOWN is neither standard nor
		// non-standard.
		if (interval.ordinal() >= TimeInterval.CYCLIC_PERIOD.ordinal() 
				&& interval.ordinal() <= TimeInterval.CYCLIC_PERIOD.ordinal()) {
			result = true;
		}
		return result;
	}

	/**
	 * @return all string values
	 */
	public static String[] allStringValues() {
		TimeInterval[] values = values();
		String[] result = new String[values.length];
		int resultIndex = 0;
		// Keeps declaration order, and the constant names are used because toString is not
		// overridden.
		for (TimeInterval v: values) {
			result[resultIndex] = v.toString();
			resultIndex++;
		}
		return result;
	}

	/**
	 * @return the input string values
	 */
	public static String[] inputStringValues() {
		return allStringValues();
	}
	
}
