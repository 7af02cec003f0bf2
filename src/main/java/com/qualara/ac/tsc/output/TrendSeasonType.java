package com.qualara.ac.tsc.output;

/**
 * The trend and seasonality kinds of an exponential smoothing model.
 */
public enum TrendSeasonType {
	none, additive, damped, multiplicative;

	public static String[] trendBounds() {
		return new String[] { none.toString(), additive.toString(), damped.toString(), multiplicative.toString() };
	}

	public static String[] seasonBounds() {
		return new String[] { none.toString(), additive.toString(), multiplicative.toString() };
	}

	/**
	 * The kind letter of exponential smoothing (N, A, D or M).
	 */
	public char kind() {
		return this == none ? 'N' : Character.toUpperCase(toString().charAt(0));
	}
}
