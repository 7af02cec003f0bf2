package com.qualara.ac.tsdp.manipulation;

/**
 * The manipulations applied to a series after imputing and aggregation or distribution.
 */
public enum ManipFunType {

	NONE, LOG, SQUARE_ROOT, LOGISTIC, BOX_COX, Z_NORM;

	/**
	 * Returns the names in declaration order.
	 */
	public static String[] allStringValues() {
		ManipFunType[] values = ManipFunType.values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
