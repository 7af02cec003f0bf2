package com.qualara.ac.svm.postestimation;

/**
 * Evaluates the fitted decision functions on an expanded row: one linear function per target
 * block of the parameters (one for two classes or a continuous target, one per class for more).
 */
public class SVMInternalScorer {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final double[] params;
	private final int nTarget;

	public SVMInternalScorer(double[] params, int nTarget) {
		this.params = params;
		this.nTarget = nTarget;
	}

	/**
	 * @return the value of the first (or only) decision function
	 */
	public double getRegressionResult(int[] nonZeroInds, double[] nonZeroVals, int nPars) {
		return value(0, nonZeroInds, nonZeroVals, nPars);
	}

	private double value(int target, int[] nonZeroInds, double[] nonZeroVals, int nPars) {
		int offset = target * (params.length / nTarget);
		double f = 0;
		for (int i = 0; i < nPars; i++) {
			f += params[offset + nonZeroInds[i]] * nonZeroVals[i];
		}
		return f;
	}

	/**
	 * @return the predicted class: the sign of the decision function (-1 or 1) for two classes,
	 * else the index of the class whose function is largest
	 */
	public int getClassificationResult(int[] nonZeroInds, double[] nonZeroVals, int nPars) {
		if (nTarget == 1) {
			return value(0, nonZeroInds, nonZeroVals, nPars) > 0 ? 1 : -1;
		}
		int best = 0;
		double bestValue = Double.NEGATIVE_INFINITY;
		for (int c = 0; c < nTarget; c++) {
			double f = value(c, nonZeroInds, nonZeroVals, nPars);
			if (f > bestValue) {
				bestValue = f;
				best = c;
			}
		}
		return best;
	}
}
