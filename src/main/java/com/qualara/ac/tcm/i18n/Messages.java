package com.qualara.ac.tcm.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * AEQTC message ID enumeration
 */
public enum Messages implements LocMsgId {
    /** Missing setting. */
    MISSING_SETTING("AEQTC0001E"),
    /** Invalid input container. */
    INVALID_INPUT_CONTAINER("AEQTC0010E"),
    /** Invalid maximum lag. */
    INVALID_MAX_LAG("AEQTC0012E"),
    /** Not enough time points. */
    NO_ENOUGH_TIME_POINTS("AEQTC0014E"),
    /** Invalid number of time series. */
    INVALID_NUMBER_OF_TIME_SERIES("AEQTC0015E"),
    /** No TCM model built */
    NO_MODEL_BUILT("AEQTC0029E"),
    /** Invalid setting: nonexistent dimension field name(s). */
    INVALID_DIM_FIELD_LIST_SETTING("AEQTC0030E"),
    /** Invalid setting: nonexistent metric field name(s). */
    INVALID_METRIC_FIELD_SETTING("AEQTC0031E"),
    /** Invalid setting: nonexistent value field name(s). */
    INVALID_VALUE_FIELD_SETTING("AEQTC0032E"),
    /** Nonexistent field. */
    INVALID_FIELD_NAME("AEQTC0033W"),
    /** No valid field. */
    NO_VALID_FIELD("AEQTC0034E"),
    /** Duplicated name in include list */
    REDUNDANT_IN_INCLUDE_LIST("AEQTC0035W"), 
    /** Duplicated in target series and predictor series */
    TARGET_DUPLICATE("AEQTC0036W"), 
    /** Constant target series */
    TARGET_CONSTANT_LAG("AEQTC0037W"), 
    /** Perfect fit model */
    PERFECT_FIT_MODEL("AEQTC0038W"), 
    /** Time series field cannot be found in the data. */
    FIELD_NOT_FIND_IN_DATA("AEQTC0039W"), 
    
    /** Target time series not found in model. */
    NO_VALID_INCLUDE_TARGET_NAME("AEQTC0201E"), 
    /** Target name not found in model. */
    INVALID_TARGET_NAME("AEQTC0202W"),
    /** Invalid input data for score */
    INVALID_INPUT_DATA_FOR_SCORE("AEQTC0203E"),
    /** Invalid TCM.xml */
    INVALID_TCM_XML("AEQTC0204E"),
    /** Not enough predictor data for targets */
    NOT_ENGOUGH_PREDICTOR_DATA_FOR_TARGETS("AEQTC0205W"),

    /** Model not built */
    MODEL_NOT_BUILT("AEQTC0301E"),
    /** Invalid time point. */
    INVALID_TIME_POINTS("AEQTC0302E"),
    /** Missing time points of outliers. */
    MISSING_OUTLIER_TIME_POINTS("AEQTC0303E"),
    /** Invalid substituted values */
    INVALID_SUBSTITUTED_VALUES("AEQTC0304E"),
    /** Target series doesn't exist in model */
    MISSING_TARGET_TIME_SERIES("AEQTC0305E"),
    /** Given series doesn't exist in model */
    TCMGRAPH_NOT_EXISTING("AEQTC0307E"),
    /** Series cannot be found in the data */
    SERIES_NOT_FIND_IN_DATA("AEQTC0308E"),
    /** Time point range is outside of the range of the training data */
    INVALID_TIME_POINT_RANGE("AEQTC0309E"), 
    /** Invalid time series */
    INVALID_TIME_SERIES("AEQTC0310E"),
    /** Invalid dimension name */
    INVALID_DIMENSION_NAME("AEQTC0311E"),
    /** Invalid cyclic time */
    INVALID_CYCLIC_TIME("AEQTC0312E"),
    /** Parameter sizes are not equal */
    NOT_EQUAL_PARAMETER_SIZE("AEQTC0313E"), 
    /** Missing time point range */
    MISSING_TIME_POINT_RANGE("AEQTC0314E"), 
    /** Cannot determine the furthest time point */
    MISSING_FURTHEST_TIME_POINT("AEQTC0315E"),
    /** Time series ignored for seasonal adjustment */
    IGNORE_TIME_SERIES_SA("AEQTC0316W"),
    /** Time series ignored for outlier detection */
    IGNORE_TIME_SERIES_OD("AEQTC0317W"),
    /** Model cannot be built for seasonal adjustment. */
    MODEL_NOT_BUILT_SA("AEQTC0318E"),
    /** Model cannot be built for outlier detection. */
    MODEL_NOT_BUILT_ORCA("AEQTC0319E");
    
    // Holder for the code lookup map, filled by the enum constructors.
    private static final class CodesCache {
        /**
         * The map sits in a nested holder because an enum constructor may not read a non-constant
         * static field of its own enum. The holder is initialised on the first constructor call,
         * so the map exists before any constant registers.
         */
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }
    
    /**
     * Every constant above uses this constructor, so getSubCode returns null for all of them.
     */
    Messages(String code) {
        this(code, null);
    }
    
    Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // Each constant registers its code here, so codes must stay unique. If a code were
        // repeated, fromCode would return only the constant declared last.
        CodesCache.code2Enum.put(code, this);
    }
	
	public static final String COPYRIGHT =
	"Northwind Confidential OCO Source Materials " +
	"Northwind Products: Analytic Engine " +
	"(C) Copyright Northwind Ltd. 2013 " +
	"The source code for this program is not published or otherwise divested " +
	"of its trade secrets, irrespective of what has been deposited with the " +
	"U.S. Copyright Office.";
	
    private String code;
    private String subCode;
    
	public String getCode() {
		return code;
	}

    public String getSubCode() {
        return subCode;
    }

	/**
	 * The bundle name is the fully qualified class name, so the localized texts must be in a
	 * bundle of exactly that name.
	 */
	public String getBundleName() {
		return this.getClass().getName();
	}
	
	/**
	 * Returns null for a code that no constant declares. The lookup is an exact, case-sensitive
	 * string match.
	 */
	public static Messages fromCode(String code) {
	    Messages msgId = CodesCache.code2Enum.get(code);
	    return msgId;
	}

}
