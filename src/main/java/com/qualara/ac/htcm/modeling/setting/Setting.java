package com.qualara.ac.htcm.modeling.setting;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.htcm.hierarchy.Hierarchy;

import java.util.List;

/**
 * This class contains all the settings for the HTCM execution
 */
public class Setting {

	public String copyright() {
		return "Copyright Acme Analytics 2011";
	}
	
	/**
	 * These defaults hold only until ParameterParser calls the setters; it sets every field below.
	 */
	private boolean learnFrontier = false;
	/**
	 * The array fields stay null until their setters run. Getters return the stored arrays
	 * themselves, so callers share them.
	 */
	private String[] frontier = null;
	private boolean[] toSegment = null;
	private boolean[] toAggregate = null;
	private String[] leafLevel = null;
	
	private Hierarchy hierarchy = null;
	
	private boolean isDataEncoded = false;
	
	private String metricFieldName = null;
	
	private List<String> dimensionFieldNameList = null;
	
	private List<TargetPredictorMetric> targetPredictorMetricList = null;
	
	/**
	 * -1.0 lies outside the declared epsilon bounds and remains only if setEpsilon is never
	 * called.
	 */
	private double epsilon = -1.0;
	
	/**
	 * Same default as declared for confidenceLevel in SupportedParameter.
	 */
	private double confidenceLevel = 0.95;
	
	/**
	 * Same default as declared for modelsPerJob in SupportedParameter.
	 */
	private int modelsPerJob = 100;
	
	private boolean exportCovarianceMatrix = false; 
	
	/**
	 * Constructor
	 */
	public Setting() {
		// Nothing to do
	}

	/**
	 * Required to return the list of target and predictor metric pairs to be modelled
	 * 
	 * @return
	 */
	public List<TargetPredictorMetric> getTargetPredictorMetricList() {
		// The stored list itself is returned, so changes made by a caller show through here.
		return targetPredictorMetricList;
	}
	/**
	 * Required to set the list of target and predictor metric pairs to be modelled
	 * 
	 * @param targetPredictorMetricList
	 */
	public void setTargetPredictorMetricList(List<TargetPredictorMetric> targetPredictorMetricList) {
		this.targetPredictorMetricList = targetPredictorMetricList;
	}
	
	/**
	 * Required to retrieve the flag for learning the frontier.
	 * @return
	 */
	public boolean isLearnFrontier() {
		return learnFrontier;
	}
	
	/**
	 * Required to set the flag for learning the frontier.
	 * @param learnFrontier
	 */
	public void setLearnFrontier(boolean learnFrontier) {
		this.learnFrontier = learnFrontier;
	}
	
	/**
	 * Required to retrieve the frontier
	 * @return
	 */
	public String[] getFrontier() {
		return frontier;
	}
	
	/**
	 * Required to set the frontier
	 * @param frontier
	 */
	public void setFrontier(List<String> frontier) {
		this.frontier = ACUtils.toStringArray(frontier);
	}
	
	/**
	 * Required to retrieve the flags for segmentation
	 * @return
	 */	
	public boolean[] getToSegment() {
		return toSegment;
	}
	
	/**
	 * Required to set the flags for segmentation
	 * @param toSegment
	 */
	public void setToSegment(List<Boolean> toSegment) {
		this.toSegment = ACUtils.toBooleanArray(toSegment);
	}
	
	/**
	 * Required to retrieve whether segmentation
	 * can be done, i.e. if any toSegment flag is set to true
	 * 
	 * @return
	 */	
	public boolean isDoSegment() {

		// True as soon as one flag is set; an empty array gives false. setToSegment must have run
		// first, since toSegment starts null and the loop would throw NullPointerException.
		boolean doSegment = false;
		for (boolean r: toSegment) {
			if (r) {
				doSegment = true;
				break;
			}
		}
		
		return doSegment;
	}
	
	/**
	 * Required to retrieve the flags for aggregation
	 * @return
	 */	
	public boolean[] getToAggregate() {
		return toAggregate;
	}
	
	/**
	 * Required to set the flags for aggregation
	 * @param toAggregate
	 */
	public void setToAggregate(List<Boolean> toAggregate) {
		this.toAggregate = ACUtils.toBooleanArray(toAggregate);
	}
	
	/**
	 * Required to retrieve the leaf levels
	 * @return
	 */
	public String[] getLeafLevel() {
		return leafLevel;
	}
	
	/**
	 * Required to set the leaf levels
	 * @param leafLevel
	 */
	public void setLeafLevel(List<String> leafLevel) {
		this.leafLevel = ACUtils.toStringArray(leafLevel);
	}
	
	/**
	 * Required to retrieve the hierarchy object
	 * @return the hierarchy
	 */
	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	/**
	 * Required to set the hierarchy object
	 * @param hierarchy the hierarchy to set
	 */
	public void setHierarchy(Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}
	
	/**
	 * Required to set the encoding flag
	 * @param isDataEncoded
	 */
	public void setDataEncoded(boolean isDataEncoded) {
		this.isDataEncoded = isDataEncoded;
	}
	
	/**
	 * Required to determine if encoded or actual metric and dimension names are used
	 * @return
	 */
	public boolean isDataEncoded() {
		return isDataEncoded;
	}
	
	/**
	 * Required to set metric field name
	 * @param metricFieldName
	 */
	public void setMetricFieldName(String metricFieldName) {
		this.metricFieldName = metricFieldName;
	}
	
	/**
	 * Required to retrieve metric field name
	 * @return
	 */
	public String getMetricFieldName() {
		return metricFieldName;
	}
	
	/**
	 * Dimension field names taken from the TSDP output; null until ParameterParser sets them. The
	 * list is stored and returned by reference.
	 */
	public List<String> getDimensionFieldNameList() {
		return dimensionFieldNameList;
	}
	
	public void setDimensionFieldNameList(List<String> dimensionFieldNameList) {
		this.dimensionFieldNameList = dimensionFieldNameList;
	}
	
	/**
	 * Epsilon value
	 * @return
	 */
	public double getEpsilon() {
		return epsilon;
	}
	
	/**
	 * Set epsilon
	 * @param epsilon
	 */
	public void setEpsilon(double epsilon) {
		this.epsilon = epsilon;
	}
	
	/**
	 * Confidence level interval
	 * @return
	 */
	public double getConfidenceLevel() {
		return confidenceLevel;
	}
	
	/**
	 * Confidence level interval
	 * @param confidenceLevel
	 */
	public void setConfidenceLevel(double confidenceLevel) {
		// The declared parameter range is 0.0 to 1.0, but this setter does no range check of its
		// own.
		this.confidenceLevel = confidenceLevel;
	}
	
	/**
	 * Get the number of models estimated per job
	 * @return modelsPerJob
	 */
	public int getModelsPerJob() {
		return modelsPerJob;
	}

	/**
	 * Set the number of models estimated per job
	 * @param modelsPerJob
	 */
	public void setModelsPerJob(int modelsPerJob) {
		// The declared minimum is 1, but the value is stored here unchecked.
		this.modelsPerJob = modelsPerJob;
	}
	
	/**
	 * Return if covariance matrix should be exported
	 * @return exportCovarianceMatrix
	 */
	public boolean isExportCovarianceMatrix() {
		return exportCovarianceMatrix;
	}
	
	/**
	 * Set flag to export covariance matrix
	 * @param exportCovarianceMatrix
	 */
	public void setExportCovarianceMatrix(boolean exportCovarianceMatrix) {
		this.exportCovarianceMatrix = exportCovarianceMatrix;
	}
}
