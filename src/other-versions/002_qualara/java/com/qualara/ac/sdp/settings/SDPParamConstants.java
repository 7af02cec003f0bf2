/*
 * Defines the string keys used to look up SDP settings in a component's Parameters; each
 * constant's value is the key name itself. For example, RRAReduceComponent passes MRJOB_TYPE to
 * ParamParser.getString to learn which reducer to build. The keys fall into groups: input and
 * target field lists, quality thresholds with their matching enable flags, field-count limits and
 * weights, exploration limits, per-key sizing options, and record batch sizes. The class holds
 * only constants and no behaviour.
 */
package com.qualara.ac.sdp.settings;

public class SDPParamConstants {
	
	/**
	 * The value under this key is compared with SDPJobType names to pick the reducer and the
	 * shared-data decoding.
	 */
	public static final String MRJOB_TYPE = "mrJobType";
	
	public static final String SDP_INPUT_FIELD_LIST = "inputFieldList";
	public static final String SDP_TARGET_FIELD_LIST = "targetFieldList";
	public static final String SDP_INPUT_FIELD_LIST_FOR_TARGET = "inputFieldListForTarget";
	public static final String SDP_TARGET_NAME = "targetName";
	public static final String SDP_MAP_FIELD_LIST = "mapFieldList";
	/**
	 * Each of these three threshold keys has a separate key of the same name ending in Enabled,
	 * declared just below.
	 */
	public static final String SDP_PERCENT_INVALID_PAIRS = "percentInvalidPairs";
	public static final String SDP_RMSSE_THRESHOLD = "RMSSEThreshold";
	public static final String SDP_COEOFVAR_THRESHOLD = "coeOfVarThreshold";
	public static final String SDP_PERCENT_INVALID_PAIRS_ENABLED = "percentInvalidPairsEnabled";
	public static final String SDP_RMSSE_THRESHOLD_ENABLED = "RMSSEThresholdEnabled";
	public static final String SDP_COEOFVAR_THRESHOLD_ENABLED = "coeOfVarThresholdEnabled";
	public static final String SDP_MAX_NUM_TARGET = "maxNumOfTarget";
	/**
	 * The category-count threshold likewise comes with its own Enabled key.
	 */
	public static final String SDP_CAT_NUM_THRESHOLD = "catNumThreshold";
	public static final String SDP_CAT_NUM_THRESHOLD_ENABLED = "catNumThresholdEnabled";
    public static final String SDP_MAX_FIELD_NUM_SELECTED   = "maxNumOfSelectedFields";
    public static final String SDP_CON_CAT_RATIO = "conCatRatio";
    public static final String SDP_FILTER_SELECTED_FIELDS = "filterSelectedFields";
    
    /**
     * These keys cap how many fields are used and hold the relevance and redundancy weights.
     */
    public static final String SDP_MAX_FIELDS_LIMIT = "maxNumOfInput";
    public static final String SDP_MAX_MODEL_FIELD_NUM = "maxNumOfModelingFields";
    public static final String SDP_RELEVANCE_WEIGHT = "relevanceWeight";
	public static final String SDP_REDUNDANCY_WEIGHT = "redundancyWeight";
	public static final String SDP_LIMIT_TOTAL_MODEL_FIELD = "limitTotalModelingFields";
	public static final String SDP_MAX_TOTAL_MODEL_FIELD_NUM = "maxNumOfTotalModelingFields";
	public static final String SDP_MAX_RELEVANT_FIELD_NUM = "maxNumOfRelevantFields";

    /**
     * The exploration-field cap has a separate limit flag key, in the same way as the
     * modeling-field cap above.
     */
    public static final String SDP_LIMIT_TOTAL_EXP_FIELD = "limitTotalExplorationFields";
    public static final String SDP_MAX_TOTAL_EXP_FIELD_NUM = "maxNumOfTotalExplorationFields";
    public static final String SDP_MAX_FIELD_PAIRS_NUM = "maxNumOfFieldPairs";
    public static final String SDP_CORRELATION_THRESHOLD = "correlationThreshold";
    public static final String SDP_SIG_LEVEL = "sigLevel";
    public static final String SDP_OUTLIER_STRENGTH_THRESHOLD = "outlierStrenghtThreshold";

	public static final String SDP_ASSO_THRESHOLD = "assoThreshold";
	public static final String SDP_NEST_THRESHOLD = "nestThreshold";
	
	/**
	 * OPT_ keys name sizing and tuning options such as per-key counts, memory per job and split
	 * thresholds.
	 */
	public static final String OPT_DataSumNumOfVarsPerKey = "dataSumNumOfVarsPerKey";
	public static final String OPT_NumOfConBivPairsPerKey = "numOfConBivPairsPerKey";
	public static final String OPT_NumOfConCatPairsPerKey = "numOfConCatPairsPerKey";
	public static final String OPT_NumOfCatBivPairsPerKey = "numOfCatBivPairsPerKey";
	public static final String OPT_NumOfMemoryPerJob = "numOfMemoryPerJob";
	public static final String OPT_MapSplitThreshould = "mapSplitThreshould";
	public static final String OPT_MaxNumOfAllPairs = "maxNumOfAllPairs";
	public static final String OPT_DataSumNumOfCatVarsPerKey = "dataSumNumOfCatVarsPerKey";
	public static final String OPT_DataDesNumOfStatObjectsPerKey = "dataDesNumOfStatObjectsPerKey";
	public static final String OPT_DataDesNumOfPairsPerKey = "dataDesNumOfPairsPerKey";
	public static final String OPT_BivPairSparseThreshold = "bivPairSparseThreshold";
	public static final String OPT_InnerMatrixStructureThreshold = "innerMatrixStructureThreshold";
	/**
	 * Record-count keys for emitting and reducing.
	 */
	public static final String NUM_OF_RECORD_PER_EMIT = "numOfRecordsPerEmit";
	public static final String NUM_OF_RECORD_PER_REDUCER = "numOfRecordsPerReducer";
	
	public static final String CustomerPairs = "customerPairs";
	/**
	 * These two values are the digit strings "0" and "1", so any lookup through them matches those
	 * exact strings.
	 */
	public static final String FirstVarName = "0";
	public static final String SecondVarName = "1";
	
	/**
	 * A single flag key, kept apart from the other groups.
	 */
	public static final String IS_RUN_RRA = "isRunRRA";
}
