/*
 * Lists localized message ids for tree-building errors, each holding a code and a sub-code that
 * every constant here leaves null. Each constructor registers its constant in a static map kept in
 * a nested holder class, so fromCode can find a constant by its code. getBundleName uses the
 * enum's class name as the bundle name.
 */
package com.qualara.ac.tree.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {

	ALL_PREDICTOR_CONSTANT("AEQTE0001E"),

	CONTINUOUS_PREDICTOR("AEQTE0002E"),

	INVALID_COSTS("AEQTE0010E"),

	INVALID_SCORES("AEQTE0011E"),

	INVALID_MIN_RECORDS("AEQTE0012E"),

	NO_FIELD_SUMMARY_TARGET("AEQTE0020E"),

	NO_ENOUGH_VALID_RECORD("AEQTE0022E"),

	STOPING_RULES_PREVENT_TREE_GROWTH("AEQTE0040E"),

	FIRST_SPLIT_TOO_MANY_NODES("AEQTE0041E");

	public static final String COPYRIGHT = "IBM Confidential OCO Source Materials IBM " +
			"SPSS Products: Analytic Engine (C) Copyright IBM Corp. 2012 The source code " +
			"for this program is not published or otherwise divested of its trade secrets, " +
			"irrespective of what has been deposited with the U.S. Copyright Office.";

	private String code;
	private String subCode;

	// Holder class so the map exists before the enum constants register themselves
	private static final class CodesCache {
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	Messages(String code) {
		this(code, null);
	}

	Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		// A repeated code would replace the earlier map entry, so fromCode would return the later
		// constant.
		CodesCache.code2Enum.put(code, this);
	}

	public String getCode() {
		return this.code;
	}

	public String getSubCode() {
		return this.subCode;
	}

	public String getBundleName() {
		return this.getClass().getName();
	}

	/**
	 * Gives null for an unknown or null code.
	 */
	public static Messages fromCode(String code) {
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}

}
