/*
 * Maps a series to natural logarithms: positive, non-missing values get Math.log, while missing,
 * zero or negative values become the missing marker.
 */
package com.qualara.ac.tsdp.manipulation;

import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.math.MissingValue;

public class LogTransformation implements Manipulation {

	public String copyright() {
		return "Copyright Examplesoft Ltd. 2011";
	}


	protected double[] newValues = null;

	/**
	 * Apply algorithm to data series
	 * 
	 * @param values
	 *            input values
	 * 
	 * @return A array of manipulated values
	 */
	@Override
	public double[] apply(SeriesID id, double[] values) {
		// The result array is reused while the input length stays the same, so a later call
		// overwrites the array returned by an earlier one.
		if (newValues == null || values.length != newValues.length) {
			newValues = new double[values.length];
		}

		for (int i = 0; i < values.length; i++) {
			double value = values[i];
			if (!MissingValue.isMissing(value) && value > 0.0) {
				newValues[i] = Math.log(value);
			} else {
				newValues[i] = MissingValue.getMissing();
			}
		}

		return newValues;
	}



}
