package com.qualara.ac.htcm.modeling.setting;

import java.util.List;

/**
 * This class maintains the field names of a Target Metric and respective Predictor Candidate Metrics
 */
public class TargetPredictorMetric {
	
	public String copyright() {
		return "Copyright Acme Analytics 2011";
	}
	
	/**
	 * List of target metric field names
	 */
	private List<String> targetList = null;
	
	/**
	 * List of predictor candidate metric field names
	 */
	private List<String> predictorCandidateList = null;
	
	/**
	 * Required to initialize the object
	 * 
	 * @param targetList List of target metric field names
	 * @param predictorCandidateList List of predictor candidate metric field names
	 */
	public TargetPredictorMetric(List<String> targetList, List<String> predictorCandidateList) {
		// Both lists are kept by reference, not copied. ParameterParser always passes non-null
		// lists, which may be empty.
		super();
		this.targetList = targetList;
		this.predictorCandidateList = predictorCandidateList;
	}
	
	/**
	 * Required to retrieve the list of target field names
	 * 
	 * @return targetList
	 */
	public List<String> getTargetList() {
		return targetList;
	}
	
	/**
	 * Required to set the list of target field names
	 * 
	 * @param targetList List of target metric field names
	 */
	public void setTargetList(List<String> targetList) {
		// Replaces the list without a null check; callers of getTargetList see whatever was set
		// last.
		this.targetList = targetList;
	}
	
	/**
	 * Required to retrieve the list of predictor candidate field names
	 * 
	 * @return predictorCandidateList List of predictor candidate metric field names
	 */
	public List<String> getPredictorCandidateList() {
		return predictorCandidateList;
	}
	
	/**
	 * Required to set the list of predictor candidate field names
	 * 
	 * @param predictorCandidateList The predictorCandidateList to set.
	 */
	public void setPredictorCandidateList(List<String> predictorCandidateList) {
		this.predictorCandidateList = predictorCandidateList;
	}
	
}
