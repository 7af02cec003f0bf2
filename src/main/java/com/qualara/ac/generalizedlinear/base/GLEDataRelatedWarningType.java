package com.qualara.ac.generalizedlinear.base;

/**
 * Defines data related warning type of {@code GenLin}.
 */
public enum GLEDataRelatedWarningType {

	/**
	 * A valid type.
	 * <p>
	 * No invalid data.
	 */
	VALID,
	
	/**
	 * Event related type.
	 * <p>
	 * Invalid target data in Binomial with events-in-trial syntax.
	 */
	EVENTSINVALID,
	
	/**
	 * Trials field related types.
	 * <p>
	 * Invalid trials field.
	 */
	TRIALSFIELDINVALID,
	
	/**
	 * Trials field related types.
	 * <p>
	 * Invalid trials value.
	 */
	TRIALSVALUEINVALID,
	
	/**
	 * Gamma and Inverse Gaussian invalid situation.
	 */
	GAMMAIGAUSSINALID,
	
	/**
	 * Neg Binomial and Poisson invalid situation.
	 */
	NEGBINPOISSONINVALID,
	
	/**
	 * Tweedie invalid situation.
	 */
	TWEEDIEINVALID
	;
	
	/**
	 * Gets an instance of {@code GLEDataRelatedWarningType} corresponding to the specified string,
	 * or returns null when there is no corresponding type.
	 * @param str A string representation of warning type
	 * @return An instance of {@code GLEDataRelatedWarningType} corresponding to the specified string,
	 * 				or returns null when there is no corresponding type
	 */
	public static GLEDataRelatedWarningType fromString(String str) {
		// Matching is exact and case-sensitive against the constant name, so "valid" does not find
		// VALID. A null str matches nothing, because name() is never null.
		for (GLEDataRelatedWarningType type : values()) {
			if (type.name().equals(str)) {
				return type;
			}
		}
		// Callers must check for null here; unlike valueOf, an unknown string does not throw.
		return null;
	}

}
