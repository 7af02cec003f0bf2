package com.qualara.ac.svm.model;

import java.util.List;

/**
 * The columns of a linear SVM: the intercept (if used), one indicator per category of each
 * factor, then one column per covariate, in that order. A case's row is sparse: at most one
 * nonzero per predictor.
 */
public class SVMDesignMatrix {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final int[] factors;
	private final int[] covariates;
	private final boolean intercept;
	private final int[] beginPredParams;
	private final int nParams;

	/**
	 * @param factors variable indexes of the factors
	 * @param covariates variable indexes of the covariates
	 * @param factorSizes number of categories of each factor
	 * @param intercept whether there is an intercept
	 * @param dependent variable index of the target
	 */
	public SVMDesignMatrix(List<Integer> factors, List<Integer> covariates, List<Integer> factorSizes,
			boolean intercept, int dependent) {
		this.factors = toArray(factors);
		this.covariates = toArray(covariates);
		this.intercept = intercept;
		this.beginPredParams = new int[this.factors.length + this.covariates.length];
		int next = intercept ? 1 : 0;
		for (int i = 0; i < this.factors.length; i++) {
			beginPredParams[i] = next;
			next += factorSizes.get(i);
		}
		for (int i = 0; i < this.covariates.length; i++) {
			beginPredParams[this.factors.length + i] = next;
			next += 1;
		}
		this.nParams = next;
	}

	private static int[] toArray(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = list.get(i);
		}
		return a;
	}

	/**
	 * @return number of parameters (columns) of one target
	 */
	public int getNParams() {
		return nParams;
	}

	public int getNPredictors() {
		return beginPredParams.length;
	}

	/**
	 * @return the first column of each predictor, factors first
	 */
	public int[] getBeginPredParams() {
		return beginPredParams;
	}

	/**
	 * @return the most nonzeros a row can have: the intercept and one per predictor
	 */
	public int getNEffects() {
		return (intercept ? 1 : 0) + beginPredParams.length;
	}

	/**
	 * Expands an encoded case into its nonzero columns, in ascending column order. A missing
	 * predictor value gives no column.
	 * @param record the encoded case (category indexes of factors, values of covariates)
	 * @param nonZeroInds receives the column indexes
	 * @param nonZeroVals receives the values
	 * @return the number of nonzero columns
	 */
	public int expandRowX(double[] record, int[] nonZeroInds, double[] nonZeroVals) {
		int n = 0;
		if (intercept) {
			nonZeroInds[n] = 0;
			nonZeroVals[n++] = 1.0;
		}
		for (int i = 0; i < factors.length; i++) {
			double v = record[factors[i]];
			if (!Double.isNaN(v)) {
				nonZeroInds[n] = beginPredParams[i] + (int) v;
				nonZeroVals[n++] = 1.0;
			}
		}
		for (int i = 0; i < covariates.length; i++) {
			double v = record[covariates[i]];
			if (!Double.isNaN(v)) {
				nonZeroInds[n] = beginPredParams[factors.length + i];
				nonZeroVals[n++] = v;
			}
		}
		return n;
	}
}
