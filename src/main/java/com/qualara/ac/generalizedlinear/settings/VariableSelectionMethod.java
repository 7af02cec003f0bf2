package com.qualara.ac.generalizedlinear.settings;

/**
 * The methods of selecting effects: forward stepwise by score and Wald tests, or penalized
 * estimation (L1 for LASSO, L1 plus L2 for the elastic net) run through ADMM.
 */
public enum VariableSelectionMethod {
	FORWARD_STEPWISE, LASSO, ELASTIC_NET;

	/**
	 * @return the constant of that exact name, or null
	 */
	public static VariableSelectionMethod fromString(String value) {
		for (VariableSelectionMethod method : values()) {
			if (method.name().equals(value)) {
				return method;
			}
		}
		return null;
	}
}
