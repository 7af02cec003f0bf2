/*
 * Message ids for bridge failures, each pairing a code with a sub-code, both passed to the
 * constructor. getBundleName gives the enum's own fully qualified class name as the bundle name.
 */
package com.qualara.ac.afcfbridge.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Messages of the bridge between analytic-framework and component-framework records, data models
 * and containers.
 */
public enum Messages implements LocMsgId {
	EXPECTED_FOUND ("AEQFC3250E", "500"),
	INVALID_FIELDTYPES ("AEQFC3251E", "500"),
	UNSUPPORTED_FIELDTYPES ("AEQFC3252E", "500"),
	UNSUPPORTED_OPERATION ("AEQFC3253E", "403"),
	EMPTY_CONTAINER ("AEQFC3254E", "500"),
	IO_ERROR_OCCURED ("AEQFC3255E", "500"),
	INVALID_XML ("AEQFC3256E", "500"),
	;

	private String code;
	private String subCode;

	Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
	}

	public String getCode() {
		return code;
	}

	public String getSubCode() {
		return subCode;
	}

	public String getBundleName() {
		return this.getClass().getName();
	}
}
