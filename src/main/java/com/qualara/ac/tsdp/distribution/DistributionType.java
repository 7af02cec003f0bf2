package com.qualara.ac.tsdp.distribution;

/**
 * How one input value is distributed over its output points: SUM spreads it evenly, MEAN repeats it.
 */
public enum DistributionType {

	SUM, MEAN;

	/**
	 * Returns the names in declaration order.
	 */
	public static String[] allStringValues() {
		DistributionType[] values = DistributionType.values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
