/*
 * Holds one target's analysis results: its redundant fields and targets, modeling and exploration
 * fields, and redundant-field insights.
 */
package com.qualara.ac.sdp.analysis.rra;

import java.util.List;

public class Insights{
	

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	protected String targetName;
	protected List<String> redundantFields;
	protected List<String> redundantTargets;
	protected List<String> modelingFields;
	protected List<String> exploreFields;

	protected List<RedundantInsights> redundantInsights;
	
	/**
	 * Stores the given lists as they are, without copying, so later changes made by the caller or
	 * through the getters are shared.
	 */
	public Insights(String targetName, List<String> redFields, List<String> redTargets, 
					List<String> modelingFields, List<String> expFields, List<RedundantInsights> redInsights){
		this.targetName = targetName;
		this.redundantFields = redFields;
		this.redundantTargets = redTargets;
		this.modelingFields = modelingFields;
		this.exploreFields = expFields;
		this.redundantInsights = redInsights;
	}


	public String getTargetName() {
		return targetName;
	}


	public List<String> getRedundantFields() {
		return redundantFields;
	}


	public List<String> getRedundantTargets() {
		return redundantTargets;
	}


	public List<String> getModelingFields() {
		return modelingFields;
	}


	public List<String> getExploreFields() {
		return exploreFields;
	}


	public List<RedundantInsights> getRedundantInsights() {
		return redundantInsights;
	}
	
	
}
