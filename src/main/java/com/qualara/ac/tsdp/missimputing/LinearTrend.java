/*
 * Fills missing points with an ordinary least-squares line fitted to the non-missing values
 * against their index, copying present values unchanged. calcMean must run before calcBeta, since
 * the slope reads the means it stores in fields.
 */
package com.qualara.ac.tsdp.missimputing;

import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.math.MissingValue;

public class LinearTrend implements MissingImputing {
	public String copyright() {
		return "Copyright Examplesoft Ltd. 2011";
	}

	protected double[] newValues = null;
	protected double tMean = 0;
	protected double vMean = MissingValue.getMissing();

	public LinearTrend() {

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

		calcMean(input);
		double beta = calcBeta(input);
		double alpha = vMean - beta * tMean;

		for (int i = 0; i < len; i++) {
			if (MissingValue.isMissing(input[i])) {
				// Example: [1, missing, 3] gives means 2 and 1, slope 2 / 2 = 1 and intercept 1,
				// so index 1 becomes 2.
				newValues[i] = alpha + beta * i;
			} else {
				newValues[i] = input[i];
			}
		}

		return newValues;
	}

	private double calcBeta(double[] input) {
		double beta = MissingValue.getMissing();
		double sum1 = 0;
		double sum2 = 0;

		for (int i = 0; i < input.length; i++) {
			if (!MissingValue.isMissing(input[i])) {
				sum1 += (input[i] - vMean) * (i - tMean);
				sum2 += Math.pow(i - tMean, 2);
			}
		}

		if (sum2 > 0) {
			beta = sum1 / sum2;
		}

		return beta;
	}

	private void calcMean(double[] input) {
		double vSum = 0;
		double tSum = 0;
		double validCount = 0;

		for (int i = 0; i < input.length; i++) {
			if (!MissingValue.isMissing(input[i])) {
				validCount++;
				vSum += input[i];
				tSum += i;
			}
		}

		// With no valid value the means keep whatever they held before, starting as missing and 0.
		if (validCount > 0) {
			vMean = vSum / validCount;
			tMean = tSum / validCount;
		}
	}

}
