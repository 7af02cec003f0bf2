/*
 * Message ids of the R components, each holding a code and a subcode.
 */
package com.qualara.ac.legacy.rstats.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Messages of the R statistics components.
 */
public enum Messages implements LocMsgId {
	R_SYNTAX_NOT_DEFINED ("AEQFC3200E", "400"),
	INPUT_PMML_NOT_FOUND ("AEQFC3201E", "400"),
	R_ENGINE_NOT_FOUND ("AEQFC3202E", "500"),
	IO_ERROR_OCCURED ("AEQFC3203E", "500"),
	R_SCRIPT_FAILED ("AEQFC3204E", "400"),
	R_RESULT_NOT_FOUND ("AEQFC3205E", "400"),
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

	/**
	 * The bundle name is this enum's fully qualified class name, since no constant has its own
	 * body.
	 */
	public String getBundleName() {
		return this.getClass().getName();
	}
}
