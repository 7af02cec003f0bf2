package com.qualara.ac.acpmml.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId
{
	MODEL_NOT_RECOGNIZED("AEQSC0001E"),
	MODEL_NOT_SUPPORTED("AEQSC0002E"),
	MODEL_SETUP_ERROR("AEQSC0003E"),
	NO_TARGET("AEQSC0004E"),
	NODE_NOT_FOUND_ERROR("AEQSC0005E"),
	ATTRIBUTE_NOT_FOUND_ERROR("AEQSC0006E"),
	VAR_NOT_FOUND_ERROR("AEQSC0007E"),
	INVALID_NUMERIC_VALUE("AEQSC0008E"),
	VALUE_OUT_OF_DOMAIN("AEQSC0009E"),
	SEMANTIC_ERROR("AEQSC0010E"),
	VAR_HAS_MISSING_VALUE("AEQSC0011E"),
	EMPTY_PARAM_LIST_FOR_NONE_COXREG("AEQSC0012E"),
	MISSING_TARGET_CATEGORY_NOT_THE_LAST_ONE("AEQSC0013E"),
	NO_VALUE_LIST_FOR_TARGET("AEQSC0014E"),
	CATEGORY_COUNT_DOSE_NOT_MATH_NBROW("AEQSC0015E"),
	NO_CATEGORY_FOR_FACTOR("AEQSC0016E"),
	NOT_SCORABLE("AEQSC0017E"),
	ARRAY_TYPE_NOT_REAL_NOR_INT_FOR_FACTOR("AEQSC0018E"),
	NO_TARGET_CATEGORY_FOR_BINOMIAL("AEQSC0019E"),
	INVALID_TARGET_CATEGORY_FOR_BINOMIAL("AEQSC0020E"),
	INVALID_P_COV_CELL("AEQSC0021E"),
	INVALID_TARGET_VARIABLE_NAME("AEQSC0022E"),	
	TARGET_VARIABLE_NAME_NOT_PRESENTED("AEQSC0023E"),
	PROW_NOT_INTERCEPT_FOR_ORDINAL_MULTINOMIAL_MODEL("AEQSC0024E"),
	NOT_SUPPORTED_MODEL_TYPE("AEQSC0025E"),
	NOT_SUPPORTED_CUMULATIVE_FUNC("AEQSC0026E"),
	NOT_SUPPORTED_LINK_FUNC("AEQSC0027E"),
	MISSING_LINK_PARAMETER("AEQSC0028E"),
	INVALID_TRIALS_VARIABLE("AEQSC0029E"),
	INVALID_DISTRIBUTION_FOR_GENERALIZED_LINEAR_MODEL("AEQSC0030E"),
	INVALID_OFFSET_VARIABLE("AEQSC0031E"),
	INVALID_COVARIATE_PREDICTOR_NAME("AEQSC0032E"),	
	MISSING_CUMULATIVE_FUNC_FOR_ORDINAL_MULTINOMIAL("AEQSC0033E"),
	MISSING_DISTRIBUTION_FOR_GENERALIZED_LINEAR("AEQSC0034E"),
	MISSING_LINK_FUNC_FOR_GENERALIZED_LINEAR("AEQSC0035E"),
	INVALID_STP_MODEL("AEQSC0036E"),
	INPUT_DATA_NOFIT_STP_MODEL("AEQSC0037E"),
	FAILURE_SCORE_STP_MODEL("AEQSC0038E"),
	ALG_COMPUTATIONAL_PROBLEM("AEQSC0039E"),
	NO_VALID_CLUSTER("AEQSC0040E"),
	No_VALID_CLUSTERINGFIELD("AEQSC0041E"),
	INVALID_NUMBEROFCLUSTER("AEQSC0042E"),
	INVALID_ITEM_ID_IN_ITEMSET("AEQSC0043E"),
	INVALID_ANTECEDENT_IN_RULE("AEQSC0044E"),
	INVALID_CONSEQUENT_IN_RULE("AEQSC0045E"),
	INVALID_ITEM_VALUE("AEQSC0046E"),
	NUM_OF_ITEM_REF_DOSE_NOT_MATCH_ATT_NUMBEROFITEMS("AEQSC0047E"),
	INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD("AEQSC0048E"),
	ONLY_AVERAGE_SUPPORTED("AEQSC0049E"),
	ONLY_MAJORITYVOTE_SUPPORTED("AEQSC0050E"),
	NOT_SUPPORTED_PREDICATE_TYPE("AEQSC0051E"),
	INVALID_ENDTIME_VARIABLE("AEQSC0052E"),
	INVALID_STARTTIME_VARIABLE("AEQSC0053E"),
	INVALID_SUBJECTID_VARIABLE("AEQSC0054E"),
	INVALID_STATUS_VARIABLE("AEQSC0055E"),
	INVALID_BASE_LINE_STRATA_VARIABLE("AEQSC0056E"),
	INVALID_COLUMN_NAME("AEQSC0057E"),
	
	AEQSC0001I("AEQSC0001I"),
	AEQSC0002I("AEQSC0002I"),
	AEQSC0003I("AEQSC0003I"),
	AEQSC0004I("AEQSC0004I"),
	AEQSC0005I("AEQSC0005I"),
	AEQSC0006I("AEQSC0006I"),
	AEQSC0007I("AEQSC0007I"),
	AEQSC0008I("AEQSC0008I"),
	;
	
	public static final String COPYRIGHT = "IBM Confidential OCO Source Materials " + "IBM SPSS Products: Analytic Engine " + "(C) Copyright IBM Corp. 2012 "
	        + "The source code for this program is not published or otherwise divested "
	        + "of its trade secrets, irrespective of what has been deposited with the " + "U.S. Copyright Office.";
	
	// LOOKUP TABLES
	
	// <string> --> <enum>
	private static final class CodesCache
	{
		/**
		 * Enum constructors may not read the enum's own static fields, so the map lives in this
		 * holder class, initialized on the first put from a constructor.
		 */
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}
	
	private String code;
	/**
	 * Every constant here uses the one-argument constructor, so subCode is always null.
	 */
	private String subCode;
	
	Messages(String code)
	{
		this(code, null);
	}
	
	Messages(String code, String subCode)
	{
		this.code = code;
		this.subCode = subCode;
		// Codes must be unique: a repeated code overwrites the earlier entry, and fromCode then
		// returns only the later constant.
		CodesCache.code2Enum.put(code, this);
	}
	
	public String getCode()
	{
		return code;
	}
	
	public String getSubCode()
	{
		return subCode;
	}
	
	public String getBundleName()
	{
		// The bundle name is this enum's fully qualified class name, not a separate constant.
		return getClass().getName();
	}
	
	//
	// Lookup methods
	//
	
	public static Messages fromCode(String code)
	{
		// Returns null for an unregistered or null code.
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
}
