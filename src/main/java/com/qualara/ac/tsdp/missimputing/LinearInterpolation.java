/*
 * Fills missing points by drawing a straight line through two non-missing points and reading it at
 * the gap's index. findIndex chooses the two points, stepping by snPeriod so they sit at the same
 * phase of a cycle, and passes them back through the leftIndex and rightIndex fields, which apply
 * resets before each search. Values are always read from the original input, and if no pair is
 * found apply throws ACException.
 */
package com.qualara.ac.tsdp.missimputing;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.math.MissingValue;

public class LinearInterpolation implements MissingImputing {

	public String copyright() {
		return "Copyright Examplesoft Ltd. 2011";
	}

	protected int snPeriod;

	protected double[] newValues = null;

	protected int leftIndex = -1;
	protected int rightIndex = -1;

	public LinearInterpolation(int snPeriod) {
		this.snPeriod = snPeriod;
	}

	@Override
	public double[] apply(SeriesID id, double[] values) {
		int len = values.length;
		if (newValues == null || newValues.length != len) {
			newValues = new double[len];
		}

		for (int i = 0; i < len; i++) {
			if (MissingValue.isMissing(values[i])) {
				// New value is computed as:
				// yVal = y2 + (x-x2)*(y2-y1)/(x2-x1)
				// where x is the index of timepoint assumed

				leftIndex = -1;
				rightIndex = -1;

				findIndex(values, snPeriod, i);

				if (leftIndex == -1 || rightIndex == -1) {
					newValues[i] = MissingValue.getMissing();
					// Internal error, unable to interpolate the line
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}

				// Example with period 1: values [2, missing, 6] at i 1 give left 0 and right 2, so
				// 6 + (2 - 6) * (1 - 2) / (0 - 2) = 4.
				newValues[i] = values[rightIndex]
						+ (values[leftIndex] - values[rightIndex]) * (i - rightIndex)
						/ (leftIndex - rightIndex);

			} else {
				newValues[i] = values[i];
			}
		}

		return newValues;
	}

	/**
	 * Find left and right index
	 */
	private void findIndex(double[] values, int period, int index) {
		int len = values.length;
		boolean isFind = false;
		if (index == 0) {
			for (int i = index + period; i < len; i += period) {
				if (leftIndex != -1) {
					if (!MissingValue.isMissing(values[i])) {
						rightIndex = i;
						break;
					}
				} else {
					if (!MissingValue.isMissing(values[i])) {
						leftIndex = i;
					}
				}
			}
		} else if (index == len - 1) {
			for (int i = index - period; i >= 0; i -= period) {
				if (leftIndex != -1) {
					if (!MissingValue.isMissing(values[i])) {
						rightIndex = i;
						break;
					}
				} else {
					if (!MissingValue.isMissing(values[i])) {
						leftIndex = i;
					}
				}
			}
		} else {
			for (int i = index - period; i >= 0; i -= period) {
				if (!MissingValue.isMissing(values[i])) {
					if (leftIndex == -1) {
						leftIndex = i;
					} else if (rightIndex == -1) {
						rightIndex = i;
						break;
					}
				}
			}

			for (int j = index + period; j < len; j += period) {
				if (!MissingValue.isMissing(values[j])) {
					if (leftIndex == -1) {
						leftIndex = j;
					} else {
						rightIndex = j;
						break;
					}
				}
			}
		}

		if (leftIndex != -1 && rightIndex != -1) {
			isFind = true;
		} else {
			leftIndex = -1;
			rightIndex = -1;
			isFind = false;
		}

		if (period > 1) {
			// for not find the start and end value, find it from neighbors
			if (!isFind) {
				findIndex(values, 1, index);
			}
		}
	}
}
