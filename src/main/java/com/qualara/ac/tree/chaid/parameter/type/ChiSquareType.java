package com.qualara.ac.tree.chaid.parameter.type;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * Supported type for computing chi-square statistic.
 * 
 */
public enum ChiSquareType {
	pearson, likelihood;

	/**
	 * Get the ChiSquareType instance corresponding to the specified string
	 * representation.
	 * @param value the string representation of ChiSquareType
	 * @return the corresponding ChiSquareType instance
	 * @exception ACException Settings error
	 */
	public static ChiSquareType fromString(String value) {
		// Matching is exact and case-sensitive against the constant names. A null value throws
		// NullPointerException, and any other text throws ACException.
		if (value.equals(pearson.toString()))
			return pearson;
		if (value.equals(likelihood.toString()))
			return likelihood;
		throw new ACException(ACMessages.SETTINGS_ERROR);
	}
}
