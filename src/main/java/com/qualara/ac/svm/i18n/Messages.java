/*
 * Lists the linear SVM engine's localized message identifiers, each holding its message code. The
 * bundle name is this enum's own class name, and no message has a sub-code.
 */
package com.qualara.ac.svm.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Messages of the linear SVM engine.
 */
public enum Messages implements LocMsgId {

	SVM_TARGET_ALL_MISSING_VALUES("AEQSV0001E"),

	SVM_HAS_TYPELESS_TARGET("AEQSV0002E"),

	SVM_PREDICTORS_ALL_MISSING_VALUES("AEQSV0003E"),

	SVM_PREDICTORS_ALL_TYPELESS("AEQSV0004E"),

	SVM_HAS_EXCLUDED_PREDICTORS("AEQSV0101W"),

	SVM_HAS_TYPELESS_PREDICTORS("AEQSV0102W");

	private String code;

	Messages(String code) {
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}

	public String getSubCode() {
		return null;
	}

	public String getBundleName() {
		return this.getClass().getName();
	}
}
