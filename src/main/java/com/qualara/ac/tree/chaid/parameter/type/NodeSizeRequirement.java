package com.qualara.ac.tree.chaid.parameter.type;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * Supported type for defining the minimum size requirement for a node.
 * 
 */
public enum NodeSizeRequirement {
	absolute, percentage;

	/**
	 * Get the NodeSizeRequirement instance corresponding to the specified
	 * string representation.
	 * @param value the string representation of NodeSizeRequirement
	 * @return the corresponding NodeSizeRequirement instance
	 * @exception ACException Settings error
	 */
	public static NodeSizeRequirement fromString(String value) {
		// Matching is exact and case-sensitive against the constant names. Null throws
		// NullPointerException, and any other text throws ACException.
		if (value.equals(absolute.toString()))
			return absolute;
		if (value.equals(percentage.toString()))
			return percentage;
		throw new ACException(ACMessages.SETTINGS_ERROR);
	}
}
