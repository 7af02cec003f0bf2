/*
 * Ties each message constant to a string code and lets callers look a constant up by that code.
 * Each constant's constructor records its code in a shared static map as the enum loads, so
 * fromCode works once any constant has been touched.
 */
package com.qualara.ac.admm.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
	ERR_SETTING_MISSING_REQUIRED_PARAM("AEQAD0000E"),
	ERR_SETTING_INITIAL_PARAM_INVALID("AEQAD0001E"),
	ERR_SETTING_REDUN_INFO_INVALID("AEQAD0002E"),
	ERR_SETTING_LARGE_PARAM_FOR_NR("AEQAD0003E"),
	ERR_SETTING_LARGE_PARAM_FOR_QUADRATIC("AEQAD0004E"),
	ERR_SETTING_INVALID_PENALTY_PARAMS_FOR_PENALTY_FUN("AEQAD0005E"),

	WARNING_SETTING_IGNORE_INITIAL_VALUE_FOR_QUADRATIC("AEQAD0200W"),
	WARNING_SETTING_IGNORE_OPTIM_METHOD_FOR_QUADRATIC("AEQAD0201W"),

	WARNING_COMP_SEPARATION_DETECTED("AEQAD0301W"),
	WARNING_QUASI_COMP_SEPARATION_DETECTED("AEQAD0302W"),
	WARNING_SINGULARITY_HESSIAN("AEQAD0303W"),
	WARNING_MAX_ITER_REACHED_LINE_SEARCH("AEQAD0304W"),
	WARNING_MAX_ITER_REACHED_INNER_OPTIM("AEQAD0305W"),
	WARNING_MAX_ITER_REACHED_OUTER_OPTIM("AEQAD0306W"),
	WARNING_INVALID_STATS("AEQAD0307W");

	public static final String COPYRIGHT = "Example Vendor Confidential OCO Source Materials Example Vendor Statistics Products: Analytic Engine (C) Copyright Example Vendor Co. 2014 "
			+ "The source code for this program is not published or otherwise "
			+ "divested of its trade secrets, irrespective of what has been "
			+ "deposited with the U.S. Copyright Office.";

	private String code, subCode;

	/**
	 * An enum constructor may not read the enum's own static fields, which are still unset while
	 * the constants are built. This nested holder is initialised on first use, so the map already
	 * exists when the constructor registers a code.
	 */
	private static final class CodesCache {
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	Messages(String code) {
		// Every constant declared here uses this form, so getSubCode returns null for each of
		// them.
		this(code, null);
	}

	Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		// A repeated code would replace the earlier constant in the map, so fromCode would return
		// the one declared last.
		CodesCache.code2Enum.put(code, this);
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getSubCode() {
		return subCode;
	}

	@Override
	public String getBundleName() {
		return this.getClass().getName();
	}

	public static Messages fromCode(String code) {
		// Yields null for a code that no constant declared.
		Messages msgId = CodesCache.code2Enum.get(code);

		return msgId;
	}
}
