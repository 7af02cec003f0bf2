/*
 * Holds the string keys used to look up clustering settings in the parameter set, along with the
 * names of the supported distance measures. SettingParser reads values by these keys, and
 * SupportedParameters registers the same keys with their defaults and bounds.
 */
package com.qualara.ac.cme.settings;

public interface ParamTags {
	
	public final static String PARAM_JOB_NAME							="jobName";
	
	public final static String ENUM_UNKNOWN								= "unknown";

	public final static String INTEREVALDSCOMPUTING 					= "dataSummaryAndInterEva";
	public final static String EXTEREVALDSIICOMPUTING 					= "dataSummaryAndExtenEva";
	
	public final static String EVALUATION_FIELD_LIST 					= "evaluationFieldList";

	public final static String NUM_BINS_OF_DISTRIBUTION 				= "numBinsOfDistribution";
	public final static String NUM_BINS_OF_EXTERNALEVALUATION 			= "numBinsOfExternalEvaluation";

	public final static String CONSTANT_DELTA_K 						= "constantDeltaK";
	public final static String SIGNIFICANCE 							= "significance";
	
	public final static String TOP_N_FIELDS								= "topNFields";
	
	public final static String DIST_MEASURE								= "distMeasure";
	/**
	 * Taken from the enum constant's name, so this text always equals
	 * DistMeasure.LOGLIKELIHOOD.name() and follows any rename of that constant.
	 */
	public final static String DIST_MEASURE_LOGLIKELIHOOD 				= DistMeasure.LOGLIKELIHOOD.name();
	public final static String DIST_MEASURE_EUCLIDEAN 					= DistMeasure.EUCLIDEAN.name();
	
	
	public final static String GROUP_PROFILE_CLUSTER_FIELD_LIST 		= "groupAndProfileClusterFieldList";
	public final static String TOP_N_QVALUES = "topNQValues";
	public final static String FMEASURE_BETA = "Fmeasure_beta";
	public final static String BCUBED_ALPHA = "BCubed_alpha";
}
