/*
 * Declares the contract for a likelihood implementation: update takes per-row times, status and
 * parameters, and computeLL, computeGradient and computeHessian return or fill results.
 */
package com.qualara.ac.paramregresmodel.accumstats;

import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

public abstract class RLTDistFunc {

	public abstract void update(final int[] status, CCBitSet redun, final double[] t1,
	                            final double[] t2, final double sigma, final double theta,
	                            final double gamma, final int[] nonZeroInds,
	                            final double[] nonZeroVals, final double tolerance);

	public abstract double computeLL();

	public abstract void computeGradient(final double[] gradient);

	public abstract void computeHessian(final DenseSymMatrix hessian);

	/**
	 * The same sum without the unused start times: log t2[i] over the failures (status 1).
	 */
	public static double computeReportedLL(final double[] t2, final int[] status) {
		return computeReportedLL(null, t2, status);
	}

	/**
	 * t1 is never read, so null is accepted, while status must be at least as long as t2; empty
	 * arrays give 0, and t2 {e, 2} with status {1, 0} gives 1.
	 */
	public static double computeReportedLL(final double[] t1, final double[] t2, final int[] status) {

		double result = 0;

		for (int i = 0; i < t2.length; i++) {

			// Only a status of exactly 1 counts.
			if (status[i] == 1) {
				result += Math.log(t2[i]);
			}
		}

		return result;

	}

}
