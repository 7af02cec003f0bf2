package com.qualara.ac.sdp.settings;

/**
 * SDP job parameter name constants.
 */
public class SDPParamConstants
{
	/**
	 * mrJobType parameter name
	 */
	static public final String MRJOB_TYPE = "mrJobType";		
	
	/**
	 * inputFieldList parameter name
	 */
	static public final String SDP_INPUT_FIELD_LIST = "inputFieldList";		

	/**
	 * targetFieldList parameter name
	 */
	static public final String SDP_TARGET_FIELD_LIST = "targetFieldList";		

	/**
	 * mapFieldList parameter name
	 */
	static public final String SDP_MAP_FIELD_LIST = "mapFieldList";		

	/**
	 * percentInvalidPairs parameter name
	 */
	static public final String SDP_PERCENT_INVALID_PAIRS = "percentInvalidPairs";	

	/**
	 * RMSSEThreshold parameter name
	 */
	static public final String SDP_RMSSE_THRESHOLD = "RMSSEThreshold";

	/**
	 * coeOfVarThreshold parameter name
	 */
	static public final String SDP_COEOFVAR_THRESHOLD = "coeOfVarThreshold";

	/**
	 * percentInvalidPairsEnabled parameter name
	 */
	static public final String SDP_PERCENT_INVALID_PAIRS_ENABLED = "percentInvalidPairsEnabled";

	/**
	 * RMSSEThresholdEnabled parameter name
	 */
	static public final String SDP_RMSSE_THRESHOLD_ENABLED = "RMSSEThresholdEnabled";
	
	/**
	 * coeOfVarThresholdEnabled parameter name
	 */
	static public final String SDP_COEOFVAR_THRESHOLD_ENABLED = "coeOfVarThresholdEnabled";
	
	/**
	 * maxNumOfTarget parameter name
	 */
	static public final String SDP_MAX_NUM_TARGET = "maxNumOfTarget";

	/**
	 * maxNumOfSelectedFields parameter name
	 */
	static public final String SDP_MAX_FIELD_NUM_SELECTED = "maxNumOfSelectedFields";

	/**
	 * conCatRatio parameter name
	 */
	static public final String SDP_CON_CAT_RATIO = "conCatRatio";

	/**
	 * filterSelectedFields parameter name
	 */
	static public final String SDP_FILTER_SELECTED_FIELDS = "filterSelectedFields";

	/**
	 * maxNumOfModelingFields parameter name
	 */
	static public final String SDP_MAX_MODEL_FIELD_NUM = "maxNumOfModelingFields";

	/**
	 * relevanceWeight parameter name
	 */
	static public final String SDP_RELEVANCE_WEIGHT = "relevanceWeight";

	/**
	 * redundancyWeight parameter name
	 */
	static public final String SDP_REDUNDANCY_WEIGHT = "redundancyWeight";

	/**
	 * limitTotalModelingFields parameter name
	 */
	static public final String SDP_LIMIT_TOTAL_MODEL_FIELD = "limitTotalModelingFields";

	/**
	 * maxNumOfTotalModelingFields parameter name
	 */
	static public final String SDP_MAX_TOTAL_MODEL_FIELD_NUM = "maxNumOfTotalModelingFields";

	/**
	 * maxNumOfRelevantFields parameter name
	 */
	static public final String SDP_MAX_RELEVANT_FIELD_NUM = "maxNumOfRelevantFields";

	/**
	 * limitTotalExplorationFields parameter name
	 */
	static public final String SDP_LIMIT_TOTAL_EXP_FIELD = "limitTotalExplorationFields";

	/**
	 * maxNumOfTotalExplorationFields parameter name
	 */
	static public final String SDP_MAX_TOTAL_EXP_FIELD_NUM = "maxNumOfTotalExplorationFields";

	/**
	 * maxNumOfFieldPairs parameter name
	 */
	static public final String SDP_MAX_FIELD_PAIRS_NUM = "maxNumOfFieldPairs";

	/**
	 * correlationThreshold parameter name
	 */
	static public final String SDP_CORRELATION_THRESHOLD = "correlationThreshold";

	/**
	 * sigLevel parameter name
	 */
	static public final String SDP_SIG_LEVEL = "sigLevel";

	/**
	 * inputFieldListForTarget parameter name
	 */
	static public final String SDP_INPUT_FIELD_LIST_FOR_TARGET = "inputFieldListForTarget";

	/**
	 * targetName parameter name
	 */
	static public final String SDP_TARGET_NAME = "targetName";

	/**
	 * outlier strength threshold parameter name
	 */
	static public final String SDP_OUTLIER_STRENGTH_THRESHOLD = "outlierStrenghtThreshold";		

	/**
	 * association threshold parameter name
	 */
	static public final String SDP_ASSO_THRESHOLD = "assoThreshold";

	/**
	 * nest threshold parameter name
	 */
	static public final String SDP_NEST_THRESHOLD = "nestThreshold";

	// Expert option parameter names.

	public static final String OPT_DataSumNumOfVarsPerKey = "dataSumNumOfVarsPerKey";
	/**
	 * SDPSettings reads none of these expert option keys.
	 */
	public static final String OPT_NumOfConBivPairsPerKey = "numOfConBivPairsPerKey";
	public static final String OPT_NumOfConCatPairsPerKey = "numOfConCatPairsPerKey";
	public static final String OPT_NumOfCatBivPairsPerKey = "numOfCatBivPairsPerKey";
	public static final String OPT_NumOfMemoryPerJob = "numOfMemoryPerJob";
	/**
	 * Keys are matched as exact text, spelling and case included. Altering a value stops it
	 * matching parameters already supplied under the old name.
	 */
	public static final String OPT_MapSplitThreshould = "mapSplitThreshould";
	public static final String OPT_MaxNumOfAllPairs = "maxNumOfAllPairs";
	public static final String OPT_DataSumNumOfCatVarsPerKey = "dataSumNumOfCatVarsPerKey";
	public static final String OPT_DataDesNumOfStatObjectsPerKey = "dataDesNumOfStatObjectsPerKey";
	public static final String OPT_DataDesNumOfPairsPerKey = "dataDesNumOfPairsPerKey";
	public static final String OPT_BivPairSparseThreshold = "bivPairSparseThreshold";
	public static final String OPT_InnerMatrixStructureThreshold = "innerMatrixStructureThreshold";
	/**
	 * Both record-count keys are read with getInt at the start of
	 * SDPSettings.parseAndValidateParams and replace the defaults 50000 and 10000.
	 */
	public static final String NUM_OF_RECORD_PER_EMIT = "numOfRecordsPerEmit";
	public static final String NUM_OF_RECORD_PER_REDUCER = "numOfRecordsPerReducer";

	/**
	 * Key of the enforced field pair list parsed by SDPUtils.parseFieldPairList. Neither field in
	 * a pair may be a list field.
	 */
	public static final String CustomerPairs = "customerPairs";

	public static final String FirstVarName = "0";
	public static final String SecondVarName = "1";

	/**
	 * Read before any field checks. When true, list fields are rejected as inputs, and inputs plus
	 * targets may not exceed maxNumOfSelectedFields.
	 */
	public static final String IS_RUN_RRA = "isRunRRA";

	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}
}
