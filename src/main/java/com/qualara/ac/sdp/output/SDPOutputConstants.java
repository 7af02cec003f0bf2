/*
 * Holds the key strings of the JSON document that SDPOutput writes, grouped into top-level, RA and
 * RRA keys, along with the container name and several file names.
 */
package com.qualara.ac.sdp.output;

/** Defines {@code SDPOutputConstants}. */
public interface SDPOutputConstants {

	/******** About json file ********/
	
	public static final String SDP_SETTINGS = "settings";
	/**
	 * Key of the object holding the RA and RRA results, written after the settings object.
	 */
	public static final String SDP_OUTPUT = "output";	
	public static final String SDP_OUTPUT_JSON = "SDPOutput.json";
	/**
	 * Name given to the container that export builds; the entry inside it is named after the run
	 * instead.
	 */
	public static final String SDP_CONTAINER_NAME = "JSON";
	
	/******** About RA ********/

	public static final String RA = "RA";	
	public static final String RA_OUTPUT_JSON = "RAOutput.json";
	/**
	 * This key appears both in each RA entry and in each RRA per-target insight object.
	 */
	public static final String TARGET_NAME = "targetName";
	public static final String RELEVANT_FIELDS = "relevantFields";
	
	/******** About RRA ********/
	
	public static final String RRA = "RRA";	
	public static final String RRA_OUTPUT_JSON = "RRAOutput.json";
	public static final String INSIGHT_FOR_TARGET = "insightForEachTarget";
	public static final String OBVIOUS_REDUNDANT_FIELDS = "obviousRedundantFields";
	public static final String OBVIOUS_REDUNDANT_TARGETS = "obviousRedundantTargets";
	public static final String MODELING_FIELDS = "modelingFields";
	public static final String EXPLORE_FIELDS = "exploreFields";
	public static final String REDUNDANT_INSIGHTS = "redundantInsights";
	public static final String MODELING_FIELD = "modelingField";
	public static final String STRONG_RELEVANT_FIELDS = "strongRelFields";
	public static final String HIGH_CORRELATION_FIELDS = "highCorFields";
	public static final String TOTAL_EXPLORE_FIELDS = "totalExploreFields";
	/**
	 * Each of the three pair keys holds an array of two-element arrays of field names.
	 */
	public static final String SELECTED_PAIRS = "selectedPairs";
	public static final String REDUNDANT_PAIRS = "redundantPairs";
	public static final String REGULAR_PAIRS = "regularPairs";
}
