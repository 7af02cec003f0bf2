/*
 * Fills each missing point of a series with the median of up to numK nearest non-missing values on
 * each side, copying present values unchanged. Neighbours are always read from the original input,
 * so earlier imputed values never feed later ones. The result goes into a per-object array reused
 * while the input length stays the same.
 */
package com.qualara.ac.tsdp.missimputing;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KMedian implements MissingImputing {

	public String copyright() {
		return "Copyright Examplesoft Ltd. 2011";
	}

	protected int numK;

	protected double[] newValues = null;

	public KMedian(int numK) {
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
				newValues[i] = getValue(input, i);
			} else {
				newValues[i] = input[i];
			}
		}

		return newValues;
	}

	/**
	 * Needs at least one neighbour when numK is 1 and at least two otherwise, else throws
	 * ACException. Example: input [1, missing, 5, 3] with numK 2 at index 1 collects 1 before and
	 * 5, 3 after, giving median 3.
	 */
	private double getValue(double[] input, int index) {
		double val = MissingValue.getMissing();
		List<Double> kValues = new ArrayList<Double>();
		int nonMissCount1 = 0;
		int nonMissCount2 = 0;

		// Get K values before the value specified by index
		for (int i = index - 1; i >= 0; i--) {
			if (!MissingValue.isMissing(input[i])) {
				kValues.add(input[i]);
				nonMissCount1++;
			}
			if (nonMissCount1 == numK) {
				break;
			}
		}

		// Get K values after the value specified by index
		for (int i = index + 1; i < input.length; i++) {
			if (!MissingValue.isMissing(input[i])) {
				kValues.add(input[i]);
				nonMissCount2++;
			}
			if (nonMissCount2 == numK) {
				break;
			}
		}

		int nonMissCount = nonMissCount1 + nonMissCount2;
		// s.t. value is not missing
		if (numK == 1 && nonMissCount < 1 || numK > 1 && nonMissCount < 2) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		double[] nonMissVals = new double[kValues.size()];

		for (int i = 0; i < kValues.size(); i++) {
			nonMissVals[i] = kValues.get(i);
		}

		val = computeMedian(nonMissVals);

		return val;
	}

	/**
	 * Sorts the array in place; an odd length takes the middle element and an even length the mean
	 * of the two middle ones, so [2, 4] gives 3.
	 */
	private double computeMedian(double[] data) {
		double result = 0;
		/* sort the data first */
		Arrays.sort(data);
		int len = data.length;

		if (len % 2 != 0) {
			result = data[(len + 1) / 2 - 1];
		} else {
			result = (data[len / 2 - 1] + data[len / 2]) / 2.0;
		}

		return result;
	}
}
