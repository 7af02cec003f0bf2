package com.qualara.ac.tree.chaid.parameter.type;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * Supported the method used for merging categories in each group of categories.
 * 
 */
public enum MergingMethod {
	/**
	 * Merge these categories that are most similar until no further
	 * merging is possible.
	 */
	chaid,
	/**
	 * Merge these categories that are least significantly different until no further
	 * merging is possible.
	 */
	exhaustiveChaid;

	/**
	 * Get the MergingMethod instance corresponding to the specified string
	 * representation.
	 * @param value the string representation of MergingMethod
	 * @return the corresponding MergingMethod instance
	 * @exception ACException Settings error
	 */
	public static MergingMethod fromString(String value) {
		// Only the exact constant names "chaid" and "exhaustiveChaid" are accepted, and case
		// matters. Renaming a constant changes which settings text parses. A null value throws
		// NullPointerException.
		if (value.equals(chaid.toString()))
			return chaid;
		if (value.equals(exhaustiveChaid.toString()))
			return exhaustiveChaid;
		throw new ACException(ACMessages.SETTINGS_ERROR);
	}
}
