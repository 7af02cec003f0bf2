/*
 * Replaces every missing point of a series with the mean of all its non-missing values, copying
 * present values unchanged, into an array the object reuses while the input length stays the same.
 */
package com.qualara.ac.tsdp.missimputing;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.math.MissingValue;

public class SeriesMean implements MissingImputing {

	public String copyright() {
		return "Copyright Examplesoft Ltd. 2011";
	}

	protected double[] newValues = null;

	public SeriesMean() {

	}

	/**
	 * Apply algorithm to data series
	 * 
	 * @param input
	 *            input values
	 * 
	 * @return A array of imputing values
	 */
	@Override
	public double[] apply(SeriesID id, double[] input) {
		int len = input.length;
		if (newValues == null || newValues.length != len) {
			newValues = new double[len];
		}

		double mean = getMean(input);
		// getMean returns the missing marker when no value is present, so an all-missing or empty
		// series throws ACException. Example: [2, missing, 4] fills index 1 with 3.
		if (MissingValue.isMissing(mean)) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		for (int i = 0; i < len; i++) {
			if (MissingValue.isMissing(input[i])) {
				newValues[i] = mean;
			} else {
				newValues[i] = input[i];
			}
		}

		return newValues;
	}

	private double getMean(double[] input) {
		double sum = 0;
		double mean = MissingValue.getMissing();
		double validCount = 0;

		for (double value : input) {
			if (!MissingValue.isMissing(value)) {
				validCount++;
				sum += value;
			}
		}

		if (validCount > 0) {
			mean = sum / validCount;
		}

		return mean;
	}
}
