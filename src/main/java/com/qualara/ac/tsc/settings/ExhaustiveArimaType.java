package com.qualara.ac.tsc.settings;

/**
 * How the exhaustive ARIMA search bounds its orders: each order within its own range
 * (LagRange), or also the sums of the ARMA orders and of the differences (LagSum).
 */
public enum ExhaustiveArimaType {
	LagRange, LagSum;

	public static String[] valueBounds() {
		return new String[] { LagRange.toString(), LagSum.toString() };
	}
}
