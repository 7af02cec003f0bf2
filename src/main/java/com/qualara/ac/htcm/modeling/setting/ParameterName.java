/*
 * String keys shared by SupportedParameter, which declares each parameter under its key, and
 * ParameterParser, which reads the values back by the same key, so changing a value here changes
 * the key on both sides.
 */
package com.qualara.ac.htcm.modeling.setting;

/**
 * Parameter names 
 */
public interface ParameterName {
	/**
	 * Target/Predictor Structure 
	 */
	public static final String targetPredictor = "targetPredictor";

	/**
	 * Dependant Metric List
	 */
	public static final String TARGET_LIST = "targetList";

	/**
	 * Predictor Metric List 
	 */
	public static final String PREDICTOR_CANDIDATE_LIST = "predictorCandidateList";

	
	/**
	 * Frontier parameters
	 */
	public static final String LEARN_FRONTIER = "learnFrontier";
	public static final String FRONTIER = "frontier";
		
	/**
	 * TO_SEGMENT and TO_AGGREGATE are read as boolean lists; Setting.isDoSegment returns true if
	 * any TO_SEGMENT entry is true.
	 */
	public static final String TO_SEGMENT = "toSegment";

	public static final String TO_AGGREGATE = "toAggregate";
	
	public static final String LEAF_LEVEL = "leafLevel";
	
	public static final String FIELD_SETTING = "targetPredictorList";
	
	public static final String EPSILON = "epsilon";
	
	public static final String CONFIDENCE_LEVEL = "confidenceLevel";
	
	public static final String EXPORT_COVARIANCE_MATRIX = "exportCovarianceMatrix";
	
	public static final String MODELS_PER_JOB = "modelsPerJob";
	
}
