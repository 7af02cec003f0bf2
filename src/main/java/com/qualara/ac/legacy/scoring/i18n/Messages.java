/*
 * Maps message codes to enum constants, each carrying a code and a subcode string, and resolves a
 * code back to its constant through a lookup map that each constructor fills.
 */
package com.qualara.ac.legacy.scoring.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {

	INVALID_INPUT_DATA_MODEL("AEQFC3430E","400"),
	INVALID_INPUT_DATA("AEQFC3431E","400"),
	INVALID_INPUT_FIELD("AEQFC3432E","400"),
	OPERATION_NOT_SUPPORTED("AEQFC3433E","400"),
	INTERNAL_ERROR_OCCURED("AEQFC3434E","500"),
	IO_ERROR_OCCURED("AEQFC3435E","500"),
	CF_ERROR("AEQFC3436E","500"),
	INPUT_PMML_NOT_FOUND("AEQFC3437E","400");

	// Holder class, so the map exists before the enum constructors register their codes
	private static final class CodesCache {
		/**
		 * Filled as each constant is constructed; a second constant with the same code would
		 * replace the first entry.
		 */
		static HashMap<String,Messages> code2Enum = new HashMap<String,Messages>();
	}

	public static final String COPYRIGHT = "Example Confidential OCO Source Materials Example Products: Analytic Server " +
			"(C) Copyright Example Corp. 2012 " +
			"The source code for this program is not published or otherwise divested " +
			"of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

	private String code;
	private String subCode;

	Messages(String code) {
		this(code, null);
	}

	Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		CodesCache.code2Enum.put(code, this);
	}

	@Override
	public String getCode() {
		return this.code;
	}

	@Override
	public String getSubCode() {
		return this.subCode;
	}

	@Override
	public String getBundleName() {
		// The bundle name is the fully qualified enum class name,
		// com.qualara.ac.legacy.scoring.i18n.Messages.
		return getClass().getName();
	}

	/**
	 * Returns null when the code is null or belongs to no constant.
	 */
	public static Messages fromCode(String code) {
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
}
