/*
 * Defines the included and excluded target-list field kinds and converts them to and from their
 * constant-name strings, in declaration order.
 */
package com.qualara.ac.tcm.score.parameter;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

public enum FieldType {
	INCLUDED_TARGET_LIST,
	EXCLUDED_TARGET_LIST;
	
	public static String[] allStringValues() { 
		FieldType[] values = FieldType.values();
		String[] result = new String[values.length];
		int i = 0;
		for (FieldType v : values) {
			result[i] = v.toString();
			i += 1;
		}
		return result;
	}
	
	/**
	 * Matching is exact and case-sensitive; a null value throws NullPointerException, and any
	 * other unmatched string throws ACException.
	 */
	public static FieldType fromString(String value) {
		if(value.equals(FieldType.INCLUDED_TARGET_LIST.toString())) {
			return FieldType.INCLUDED_TARGET_LIST;
		} else if(value.equals(FieldType.EXCLUDED_TARGET_LIST.toString())) {
			return FieldType.EXCLUDED_TARGET_LIST;
		} else {
			throw new ACException(ACMessages.SETTINGS_ERROR);
		}
	}
}
