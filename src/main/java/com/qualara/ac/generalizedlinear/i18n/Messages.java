package com.qualara.ac.generalizedlinear.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Ids and bundles of the messages of the generalized linear engine.
 */
public enum Messages implements LocMsgId {
	NO_VALID_RECORDS("AEQGL0000E"),
	INVALID_TARGET_FOR_DISTRIBUTION("AEQGL0001E"),
	INVALID_LINK_FOR_DISTRIBUTION("AEQGL0002E"),

	IGNORE_INTERACTION_DETECT("AEQGL0200W"),
	SETTING_FORWARDSTEPWISE_TO_LASSO("AEQGL0201W"),
	VarSelectMaxEffect("AEQGL0202W"),
	VarSelectMaxStep("AEQGL0203W"),
	MAX_ITERATIONS_REACHED("AEQGL0204W"),
	MAX_STEPHALVING_REACHED("AEQGL0205W"),
	SEPARATION_DETECTED("AEQGL0206W"),
	REDUNDANT_HESSIAN("AEQGL0207W"),
	RECORDS_DROPPED("AEQGL0208W");

	private String code, subCode;

	/**
	 * The map sits in a holder class because an enum constructor cannot touch the enum's own
	 * static fields.
	 */
	private static final class CodesCache {
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	Messages(String code) {
		this.code = code;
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
	 * Returns null when no constant has the given code.
	 */
	public static Messages fromCode(String code) {
		return CodesCache.code2Enum.get(code);
	}
}
