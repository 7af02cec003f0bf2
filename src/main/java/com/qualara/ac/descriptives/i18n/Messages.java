/*
 * Lists message identifiers, each holding a code used to look up localized text in a bundle named
 * after this enum's class. Every constructor call registers its constant in a static
 * code-to-constant map, so fromCode can turn a code back into its constant.
 */
package com.qualara.ac.descriptives.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {

	// Misc level messages
	FIELD_NAME_NOT_EXISTED_IN_DATAMODEL("AEQDE0001E"), //$NON-NLS-1$
	CLONE_NOT_SUPPORTED("AEQDE0002E"), //$NON-NLS-1$
	INVALID_PARAMETER("AEQDE0003E"), //$NON-NLS-1$
	PARAMA_SETTO_EXPECT_BECAUSE_PARAMB("AEQDE0004W"), //$NON-NLS-1$
	WRONG_NUM_OF_SCALE_FIELDS("AEQDE0011E"), //$NON-NLS-1$
	WRONG_NUM_OF_CATEGORICAL_FIELDS("AEQDE0012E"), //$NON-NLS-1$
	BINLIST_PARTLY_COMPRESSED("AEQDE0013E"), //$NON-NLS-1$
	QUARTILES_NOT_INCLUDED("AEQDE0014E"), //$NON-NLS-1$
	EXPECT_PERCENTILES_NOT_INCLUDED("AEQDE0015E"), //$NON-NLS-1$
	TEMPFILE_READ_WRITE_FAILED("AEQDE0021E"), //$NON-NLS-1$
	INVALID_INTEREST_PARAMETERS("AEQDE0031E"), //$NON-NLS-1$
	METADATA_VAR_NOT_SUPPORT_COMPLEX_LIST_FIELD("AEQDE0041E"), //$NON-NLS-1$
	SIMPLE_LIST_FIELD_ONLY_IN_SIMPLE_FIELD_LIST("AEQDE0042E"), //$NON-NLS-1$
	NO_VALID_VALUE_FIELD("AEQDE0043W"), //$NON-NLS-1$		
	;

	public static final String COPYRIGHT =
			"Acme Confidential " + //$NON-NLS-1$
			"OCO Source Materials " + //$NON-NLS-1$
			"Acme Products: Analytic Engine " + //$NON-NLS-1$
			"(C) Copyright Acme Software 2012 " + //$NON-NLS-1$
			"The source code for this program is not published or otherwise " + //$NON-NLS-1$
			"divested of its trade secrets, " + //$NON-NLS-1$
			"irrespective of what has been " + //$NON-NLS-1$
			"deposited with the U.S. Copyright Office."; //$NON-NLS-1$

	private String code; // must be unique
	private String subCode; // not required to be unique

	/**
	 * Holder class, because an enum constructor may not read the enum's own non-constant static
	 * fields; the holder is set up on first use, so the map exists before the first constant is
	 * registered.
	 */
	private static final class CodesCache {
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	private Messages(String code) {
		this(code, null);
	}

	private Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		// A repeated code would replace the earlier entry, and fromCode would then return only the
		// later constant.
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
	 * Returns null for any code that no constant registered.
	 */
	public static Messages fromCode(String code) {
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}

}
