package com.qualara.ac.tsdp.distribution;

/**
 * The methods of distributing one input point over several output points.
 */
public enum DistributionMethod {

	STEP;

	/**
	 * Returns the names in declaration order.
	 */
	public static String[] allStringValues() {
		DistributionMethod[] values = DistributionMethod.values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
