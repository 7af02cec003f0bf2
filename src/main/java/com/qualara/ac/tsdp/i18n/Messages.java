/*
 * Defines localized message identifiers, each enum constant carrying a message code string, and
 * lets callers map a code back to its constant. Each constructor call registers its constant in a
 * shared static map held by a nested holder class, so fromCode works as soon as the enum is
 * loaded. The bundle name reported for every constant is the enum's own class name, and every
 * shown constant is built with the one-argument constructor, so its sub-code is null.
 */
package com.qualara.ac.tsdp.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {

	NULL_OUTPUT_TIME_INTERVAL("AEQTD0001E"), NULL_METRIC_FIELD(
			"AEQTD0002E"), NULL_DATE_TIME_FIELD("AEQTD0003E"), PARAMETER_CHANGED_FOR_PERIOD(
			"AEQTD0004W"), NULL_CYCLIC_FIELD("AEQTD0005E"), INVALID_OUTPUT_TIME_INTERVAL(
			"AEQTD0006E"), REDUNDANT_DIM_VAR("AEQTD0007W"), EXCLUDE_ALL_METRIC_VALUES(
			"AEQTD0008E"), EXCLUDE_ALL_DIM_VALUES("AEQTD0009E"), INVALID_PARAMETER(
			"AEQTD0010E"), INVALID_DIMFIELD_MEASURE("AEQTD0011E"), INVALID_METRICFIELD_STORAGE(
			"AEQTD0012E"), NO_VALID_TS_IN_DATA("AEQTD0013E"), INVALID_CYCLIC_FIELD_STORAGE(
			"AEQTD0014E"), INVALID_DATETIME_FIELD_STORAGE("AEQTD0015E"), INVALID_DIM_VALUE(
			"AEQTD0016E"), METRIC_SET_ERROR("AEQTD0017E"), DIM_SET_ERROR(
			"AEQTD0018E"), NULL_CONTAINER("AEQTD0019E"), INVALID_NUM_OF_VALID_POINTS_PER_DAY(
			"AEQTD0020E"), SKIP_TS_INFO("AEQTD0021W"), INVALID_INTERVALS_FOR_TIME_FIELD(
			"AEQTD0022E"), EMPTY_VALUES_FOR_CATEGORICAL_FIELD("AEQTD0023E"), EMPTY_METRIC_VALUES(
			"AEQTD0024E"), INCORRECT_START_END_TIMES("AEQTD0025E"), USER_START_TIME_GREATER_THAN_ACTUAL_END_TIME(
			"AEQTD0026E"), USER_END_TIME_LESS_THAN_ACTUAL_START_TIME(
			"AEQTD0027E"), INVALID_TIME_IN_DATA("AEQTD0028E"), NO_VALUES_IN_SPECIFIED_RANGE(
			"AEQTD0029E"), NUM_VALUES_IN_SPECIFIED_RANGE("AEQTD0030W"), NOT_EQUAL_PARAMETER_SIZE(
			"AEQTD0031E"), PARAMETER_SIZE_EQUALS_NUM("AEQTD0032E"), INVALID_CYCLIC_TIME(
			"AEQTD0033E"), DIM_VAR_NOT_ENOUGH("AEQTD0034W"), CATEGORIES_EXCEED_LIMIT(
			"AEQTD0035E"), INCONSISTENT_PERIOD_VALUE("AEQTD0036W"), OUTPUT_TIME_POINTS_EXCEED_LIMIT(
			"AEQTD0037E"), INVALID_FLAG_FIELD("AEQTD0038E"), TOO_MANY_TIME_POINTS_ERR(
			"AEQTD0039E"), TOO_MANY_TIME_POINTS_WAR("AEQTD0040W"), DUPLICATE_FIELD_NAME(
			"AEQTD0041W"), INVALID_SPLITFIELD_MEASURE("AEQTD0042E"), START_TIME_REQUIRED(
			"AEQTD8001E"), END_TIME_REQUIRED("AEQTD8002E"), START_TIME_BEFORE_FIRST_OBSERVATION(
			"AEQTD8003E"), END_TIME_FAR_AFTER_OBSERVATION("AEQTD8004E"), WRONG_SIZE_Of_CYCLIC_PERIOD(
			"AEQTD8005E");

	/**
	 * The map lives in a nested class because an enum's own static fields are initialized only
	 * after all its constants are built, so a map declared directly in the enum would still be
	 * null when the constructors run; the holder class is initialized on its first use from the
	 * first constructor.
	 */
	private static final class CodesCache {
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	Messages(String code) {
		this(code, null);
	}

	Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		// A repeated code would replace the earlier entry, so fromCode would then return the later
		// constant.
		CodesCache.code2Enum.put(code, this);

	}

	public String getCode() {
		return code;
	}

	public String getSubCode() {
		return subCode;
	}

	public String getBundleName() {
		// The fully qualified enum name, "com.qualara.ac.tsdp.i18n.Messages", is returned for every
		// constant.
		return this.getClass().getName();
	}

	/**
	 * Returns null for any code that no constant registered; the lookup is an exact string match.
	 */
	public static Messages fromCode(String code) {
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}

	private String code;
	private String subCode;

	public static final String COPYRIGHT = "Examplesoft Confidential OCO Source Materials Examplesoft Products: Analytic Engine (C) Copyright Examplesoft Ltd. 2013 The source code for this "
			+ "program is not published or otherwise divested of its trade secrets, irrespective of "
			+ "what has been deposited with the U.S. Copyright Office.";

}
