/*
 * Lists the time-series message ids, ties each to its code string, and lets a code be looked up
 * back to its constant.
 */
package com.qualara.ac.tsc.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message ids of the time-series modelling and scoring messages. Every constant registers its
 * code at construction, so fromCode can map a code string back to its constant.
 */
public enum Messages implements LocMsgId {
	ALL_MISSING_Y("AEQTS0001E"),
	EST_SPAN_END_MV("AEQTS0002E"),
	EST_SPAN_INIT_MV("AEQTS0003E"),
	EXP_NO_MODEL("AEQTS0004E"),
	EXP_Y_CONSTANT("AEQTS0005E"),
	EXP_Y_TOO_FEW("AEQTS0006E"),
	INIT_COMP_PROB("AEQTS0007E"),
	INVALID_DATA("AEQTS0008E"),
	INVALID_DIM_FIELD_LIST_SETTING("AEQTS0009E"),
	INVALID_FURTHEST_TIME_POINT("AEQTS0010E"),
	INVALID_INPUT_CONTAINER("AEQTS0011E"),
	INVALID_METRIC_FIELD_SETTING("AEQTS0012E"),
	INVALID_NUMBER_OF_TIME_SERIES("AEQTS0013E"),
	INVALID_SERIES("AEQTS0014E"),
	INVALID_SETTING("AEQTS0015E"),
	INVALID_SPLIT_FIELD_LIST_SETTING("AEQTS0016E"),
	INVALID_SUBSTITUTED_TIME_SERIES("AEQTS0017E"),
	INVALID_SUBSTITUTED_VALUES("AEQTS0018E"),
	INVALID_TARGET_MODEL_TYPE("AEQTS0019E"),
	INVALID_TIME_POINT_RANGE("AEQTS0020E"),
	INVALID_VALUE_FIELD_SETTING("AEQTS0021E"),
	MISSING_FURTHEST_TIME_POINT("AEQTS0022E"),
	MISSING_SUBSTITUTED_VALUES("AEQTS0023E"),
	MISSING_TARGET_TIME_SERIES("AEQTS0024E"),
	MISSING_TIME_POINT_RANGE("AEQTS0025E"),
	MULTIVATE_ARIMA_SCORE_FAILED("AEQTS0026E"),
	NO_ENOUGH_TIME_POINTS("AEQTS0027E"),
	NO_TARGET_SCORED("AEQTS0028E"),
	NO_VALID_TARGET("AEQTS0029E"),
	OPT_COMP_PROB("AEQTS0030E"),
	SERIES_NOT_FIND_IN_DATA("AEQTS0031E"),
	SPAN_BEYOND("AEQTS0032E"),
	SPAN_BEYOND_Y("AEQTS0033E"),
	TARGET_DUPLICATE("AEQTS0034E"),
	X_DOMAIN("AEQTS0035E"),
	X_MISSING("AEQTS0036E"),
	Y_DOMAIN("AEQTS0037E"),
	Y_TOO_FEW("AEQTS0038E"),
	Y_TOO_FEW_SEASONALITY("AEQTS0039E");

	/**
	 * Holder class for the code map, initialized when the first constant is built.
	 */
	private static final class CodesCache {
		/**
		 * An enum constructor may not touch the enum's own static fields, which are still
		 * uninitialized while the constants are built. Keeping the map in a nested class means it
		 * is created on first use, inside the first constructor call, so every constant can
		 * register itself.
		 */
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	Messages(String code) {
		this.code = code;
		// If two constants shared a code, the map would keep only the later one.
		CodesCache.code2Enum.put(code, this);
	}

	public String getCode() {
		return code;
	}

	public String getSubCode() {
		return null;
	}

	public String getBundleName() {
		// The bundle name is this enum's fully qualified class name.
		return this.getClass().getName();
	}

	public static Messages fromCode(String code) {
		// Returns null for a code that no constant carries.
		return CodesCache.code2Enum.get(code);
	}

	private String code;
}
