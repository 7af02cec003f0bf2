package com.qualara.ac.legacy.neuralnet.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message IDs with their status sub-codes.
 */
public enum Messages implements LocMsgId {
	// client errors
	INVALID_INPUT_DATA_MODEL         ("AEQFC3370E", "400"),
	INVALID_INPUT_DATA               ("AEQFC3371E", "400"),
	INVALID_INPUT_FIELD              ("AEQFC3372E", "400"),

	OPERATION_NOT_SUPPORTED          ("AEQFC3373E", "403"),

	// server errors
	INTERNAL_ERROR_OCCURED           ("AEQFC3374E", "500"),
	IO_ERROR_OCCURED                 ("AEQFC3375E", "500"),
	CF_ERROR                         ("AEQFC3376E", "500"),
	HEARTBEAT                        ("AEQFC3377I", "200");

	private String code;
	private String subCode; // optional

	public static final String COPYRIGHT = "Examplesoft Confidential" +
			" OCO Source Materials" +
			" Examplesoft SPSS Products: Analytic Server" +
			" (C) Copyright Examplesoft Ltd. 2012" +
			" The source code for this program is not published or otherwise" +
			" divested of its trade secrets, irrespective of what has been" +
			" deposited with the U.S. Copyright Office.";

	// Lookup from message code to enum constant, filled by the constructor
	private static final class CodesCache {
		/**
		 * Held in a nested class because an enum constructor cannot read the enum's own static
		 * fields; this class initializes on first use from the constructor, so the map exists
		 * before constants register.
		 */
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	private Messages(String code) {
		this(code, null);
	}

	private Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		// A duplicate code would replace the earlier constant in the lookup.
		CodesCache.code2Enum.put(code, this);
	}

	public String getCode() {
		return this.code;
	}


	@Override
	public String getSubCode() {
		return this.subCode;
	}

	@Override
	public String getBundleName() {
		// The bundle is named after the fully qualified enum class.
		return this.getClass().getName();
	}

	/**
	 * Returns enum for code supplied or null if not defined.
	 * @param code message code
	 * @return corresponding enum for code otherwise null
	 */
	public static Messages fromCode(String code) {
		// Unknown or null codes give null.
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
}
