/*
 * Fixed ids, descriptions and channel names under which the random forest scoring module and its
 * mapper and reducer components are known.
 */
package com.qualara.ac.srf.score;

/**
 * Ids and channel names of the parallel scoring of a random forest model.
 */
public class SRFScoreConstants {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	public static final String SCORE_MODULE_ID = "srf";
	public static final String SCORE_MAPPER_COMPONENT_ID = "srf_score_mapper";
	public static final String SCORE_MAPPER_COMPONENT_DESCRIPTION = "mapper component of Scalable Random Forest scoring";
	public static final String SCORE_REDUCER_COMPONENT_ID = "srf_score_reducer";
	public static final String SCORE_REDUCER_COMPONENT_DESCRIPTION = "reducer component of Scalable Random Forest scoring";
	/**
	 * This channel carries the scoring mappers' results to the reducer, and ScoringOutput names
	 * the reducer's final output.
	 */
	public static final String SCORE_MAP_RESULT_RECORD_CHANNEL = "srfScoreMapResults";
	public static final String SCORE_REDUCE_RESULT_CHANNEL = "ScoringOutput";
}
