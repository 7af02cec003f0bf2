package com.qualara.ac.cluster.twostep.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * 2-Step cluster error messages.
 * In this error message definition, after the error code we have a user level error code
 * we have error severity.
 * E: error message.
 * W: warning message.
 */
public enum Messages implements LocMsgId {
	// General errors
	CE_MIN_SUBCLUSTERS_ERROR("AEQCE0000E"),
	CE_CLUSTER_RANGE_ERROR("AEQCE0001E"),
	CE_COULD_NOT_CREATE_TEMP_FILE("AEQCE0002E"),
	CE_NO_INPUT("AEQCE0003E"),
	CE_TOO_FEW_CASES("AEQCE0004W"),

	// warnings
	CE_EUCLIDEAN_DISTANCE_AND_CATVAR("AEQCE0005W"),
	CE_TOO_FEW_CLUSTERS("AEQCE0006W"),
	CE_STATXML_IS_MISSING("AEQCE0007W"),
	CE_VAR_WRONG_MEASURE("AEQCE0008W"),
	CE_RECORDS_EXCLUDED("AEQCE0009W"),
	CE_NO_FEATURE_LEFT_AFTER_AFS("AEQCE0010W"); 

	/**
	 * Localized message copyright notice
	 */
	public static final String COPYRIGHT = "Example Confidential OCO Source Materials Example Products: Analytic Engine (C) Copyright Example Corp. 2013 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

	private String code;
	private String subCode;
	
	/**
	 * A holder class lets enum constructors register themselves. An enum constructor cannot use
	 * the enum's own non-constant static fields, but this map is ready when the first constant is
	 * built.
	 */
	private static final class CodesCache {
       static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	Messages(String code ) {
		this(code, null);
	}

	Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		// Codes must be unique. A duplicate replaces the earlier entry, so fromCode would then
		// return only the later constant.
		CodesCache.code2Enum.put(code, this);
	}

	public String getCode() {
		return code;
	}
	
	public String getSubCode() {
		return subCode;
	}

	/**
	 * The bundle name is the fully qualified name of this enum.
	 */
	public String getBundleName() {
		return getClass().getName();
	}

	/**
	 * Returns null for an unknown code.
	 */
	public static Messages fromCode(String code) {
		final Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
}
