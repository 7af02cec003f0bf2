/*
 * Identifiers of the HCatalog write component's error messages: each constant pairs a message code
 * with a sub-code, and the localized text is looked up in a bundle named after this enum's class.
 */
package com.qualara.ac.hcatalogwrite.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Messages of the HCatalog write component.
 */
public enum Messages implements LocMsgId {

	INVALID_INPUT_DATA_MODEL("AEQFC3555E", "400"),
	FAILURE_WRITING("AEQFC3556E", "500");

	private String code;
	private String subCode;

	private Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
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
}
