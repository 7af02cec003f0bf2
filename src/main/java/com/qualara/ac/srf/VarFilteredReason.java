package com.qualara.ac.srf;

/**
 * Why an input is left out of a forest.
 */
public enum VarFilteredReason {
	/** date and time inputs are not used */
	DATE_TIME_VAR,
	/** more missing values than missingValueThreshold allows */
	TOO_MANY_MISSING_VALUES,
	/** a single value or category only */
	CONSTANT,
	/** one category holds more than categoryMajorityThreshold of the cases */
	DOMINANT_CATEGORY,
	/** more categories than categoryCountThreshold */
	TOO_MANY_CATEGORIES,
	/** coefficient of variation below coefficientThreshold */
	LOW_VARIATION;
}
