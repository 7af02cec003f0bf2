package com.qualara.ac.tsdp.missimputing;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.math.MissingValue;

/**
 * Fills each missing point with the mean of up to numK non-missing values before it and up to numK
 * after it. Present values pass through unchanged.
 */
public class KMean implements MissingImputing {

	public String copyright() {
		return "Copyright Examplesoft Ltd. 2011";
	}

	protected int numK;

	protected double[] newValues = null;

	public KMean(int numK) {
		this.numK = numK;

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

		for (int i = 0; i < len; i++) {
			if (MissingValue.isMissing(input[i])) {
				// Neighbours are read from input, never newValues, so one imputed value never
				// feeds the next.
				newValues[i] = getValue(input, i);
			} else {
				newValues[i] = input[i];
			}
		}

		return newValues;
	}

	private double getValue(double[] input, int index) {
		double val = MissingValue.getMissing();
		double sum = 0;
		int nonMissCount1 = 0;
		int nonMissCount2 = 0;

		// Get K values before the value specified by index
		for (int i = index - 1; i >= 0; i--) {
			if (!MissingValue.isMissing(input[i])) {
				sum += input[i];
				nonMissCount1++;
			}
			if (nonMissCount1 == numK) {
				break;
			}
		}

		// Get K values after the value specified by index
		for (int i = index + 1; i < input.length; i++) {
			if (!MissingValue.isMissing(input[i])) {
				sum += input[i];
				nonMissCount2++;
			}
			if (nonMissCount2 == numK) {
				break;
			}
		}

		// At least one neighbour is needed when numK is 1, and two when numK is greater. Otherwise
		// it throws. Example: [2, missing, 4, 8] with numK 2 takes 2, 4 and 8 and gives 14/3.
		int nonMissCount = nonMissCount1 + nonMissCount2;
		// s.t. value is not missing
		if (numK == 1 && nonMissCount < 1 || numK > 1 && nonMissCount < 2) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		val = sum / nonMissCount;

		return val;
	}

}
