package com.qualara.ac.svm.settings;

/**
 * Penalty of the SVM coefficients: L2 (ridge, the usual SVM margin term) or L1 (lasso).
 */
public enum PenaltyFunction {
	L1, L2;

	/**
	 * @return the penalty with this exact name, L2 for any other text
	 */
	public static PenaltyFunction fromString(String name) {
		return L1.name().equals(name) ? L1 : L2;
	}
}
