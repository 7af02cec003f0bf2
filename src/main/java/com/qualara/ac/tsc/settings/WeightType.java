package com.qualara.ac.tsc.settings;

/**
 * How the models kept for one series are weighted: equally, or by the inverse of their RMSE.
 */
public enum WeightType {
	AVERAGE, BYRMSE;

	public static String[] valueBounds() {
		return new String[] { AVERAGE.toString(), BYRMSE.toString() };
	}
}
