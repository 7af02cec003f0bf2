/*
 * Lists the localized message ids for this component, each pairing a code with a subcode, and
 * registers every constant in a code-to-constant map while it is built so fromCode can find it.
 */
package com.qualara.ac.hcatalogread.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {

	HCATALOG_TABLE_NOT_SPECIFIED("AEQFC3550E", "400"),
	CANNOT_ACCESS_HCATALOG("AEQFC3551E", "400"),
	OUTPUT_CONTAINER_FAILURE("AEQFC3552E", "500"),
	CANNOT_FIND_HCATALOG_TABLE("AEQFC3553E", "400"),
	INVALID_PARTITION_FILTER("AEQFC3554E", "400");

	public static final String COPYRIGHT = "Acme Confidential " +
	"OCO Source Materials " +
	"Acme Products: Analytic Server " +
	"(C) Copyright Acme Corp. 2012 " +
	"The source code for this program is not published or otherwise divested of its " +
	"trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";   //$NON-NLS-1$

	private String code;
	private String subCode;
	/**
	 * The map sits in a nested holder class because an enum constructor may not read the enum's
	 * own static fields; the holder is initialized on first use.
	 */
	private static final class CodesCache {
	    static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	/**
	 * Leaves the subcode null; none of the constants above use this form.
	 */
	private Messages(String code) {
		this(code, null);
	}

	private Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		// A repeated code would replace the earlier constant in the map.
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

	/**
	 * Returns null for a code that no constant declares.
	 */
	public static Messages fromCode(String code) {
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
}
