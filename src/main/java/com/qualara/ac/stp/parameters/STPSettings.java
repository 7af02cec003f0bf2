package com.qualara.ac.stp.parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for storing all of the parameters and settings for STP engine
 *
 */
public class STPSettings {

	public static final double SIGNIFICANCE_LEVEL = 0.05;
	public static final int AR_LAG_DEF_VAL = 1;

	// The target field
	private int targetField = -1;
	// List of input fields
	private List<Integer> inputFieldList = new ArrayList<Integer>();
	// List of location fields
	private List<Integer> locationFieldList = new ArrayList<Integer>();
	// time index field
	private int timeIndexField = -1;
	// Intercept on/off
	private boolean intercept = true;
	// Compute Type III criteria on/off
	private boolean isComputeTypeIII;
	// Compute clustering locations on/off
	private boolean isComputeLocationCluster;
	// Number of top n location clusters
	private int topNCluster;
	// similarity threshold for clustering locations
	private double similarityThreshold;
	// how the spatial covariance matrix is estimated
	private SpatialCovarianceMatrixMethod spatialCovarianceMatrixMethod = SpatialCovarianceMatrixMethod.VARIOGRAM_BASED;
	// AR Lag order
	private int arLag = AR_LAG_DEF_VAL;
	// power of the exponential variogram
	private double variogramModelOrder = 1.0;
	// Significance level of the model
	private double significanceLevel = SIGNIFICANCE_LEVEL;
	// Confidence level of coefficients
	private double confidenceLevel = SIGNIFICANCE_LEVEL;
	// Threshold of skipping missing rows in percentage
	private double missingRecordsRatio = 0.05;
	// Data size threshold
	private int dataSizeThreshold = 5000;
	// Compute tolerance
	private double computeTolerance = 1e-12;
	// Maximum number of distinct strings values for predictor
	private int excludeStrPredictorCategories = 100;
	// Maximum number of distinct numerical values for predictor
	private int convertNumPredictorCategories = 24;
	// threshold of the model effect numbers
	private int modelEffectThreshold = 300;
	// fit the regression in one pass over the mappers
	private boolean enhanceFitRegression = true;

	public int getTargetField() {
		return targetField;
	}

	public void setTargetField(int targetField) {
		this.targetField = targetField;
	}

	public List<Integer> getInputFieldList() {
		return inputFieldList;
	}

	public List<Integer> getLocationFieldList() {
		return locationFieldList;
	}

	public int getTimeIndexField() {
		return timeIndexField;
	}

	public void setTimeIndexField(int timeIndexField) {
		this.timeIndexField = timeIndexField;
	}

	public boolean isIntercept() {
		return intercept;
	}

	public void setIntercept(boolean intercept) {
		this.intercept = intercept;
	}

	public boolean isComputeTypeIII() {
		return isComputeTypeIII;
	}

	public void setComputeTypeIII(boolean isComputeTypeIII) {
		this.isComputeTypeIII = isComputeTypeIII;
	}

	public boolean isComputeLocationCluster() {
		return isComputeLocationCluster;
	}

	public void setComputeLocationCluster(boolean isComputeLocationCluster) {
		this.isComputeLocationCluster = isComputeLocationCluster;
	}

	public int getTopNCluster() {
		return topNCluster;
	}

	public void setTopNCluster(int topNCluster) {
		this.topNCluster = topNCluster;
	}

	public double getSimilarityThreshold() {
		return similarityThreshold;
	}

	public void setSimilarityThreshold(double similarityThreshold) {
		this.similarityThreshold = similarityThreshold;
	}

	public SpatialCovarianceMatrixMethod getSpatialCovarianceMaxtrixMethod() {
		return spatialCovarianceMatrixMethod;
	}

	public void setSpatialCovarianceMatrixMethod(SpatialCovarianceMatrixMethod method) {
		this.spatialCovarianceMatrixMethod = method;
	}

	/**
	 * @return true when the spatial covariance matrix is estimated empirically
	 */
	public boolean isEOF() {
		return spatialCovarianceMatrixMethod == SpatialCovarianceMatrixMethod.EOF_BASED;
	}

	public int getArLag() {
		return arLag;
	}

	public void setArLag(int arLag) {
		this.arLag = arLag;
	}

	public double getVariogramModelOrder() {
		return variogramModelOrder;
	}

	public void setVariogramModelOrder(double variogramModelOrder) {
		this.variogramModelOrder = variogramModelOrder;
	}

	public double getSignificanceLevel() {
		return significanceLevel;
	}

	public void setSignificanceLevel(double significanceLevel) {
		this.significanceLevel = significanceLevel;
	}

	public double getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public double getMissingRecordsRatio() {
		return missingRecordsRatio;
	}

	public void setMissingRecordsRatio(double missingRecordsRatio) {
		this.missingRecordsRatio = missingRecordsRatio;
	}

	public int getDataSizeThreshold() {
		return dataSizeThreshold;
	}

	public void setDataSizeThreshold(int dataSizeThreshold) {
		this.dataSizeThreshold = dataSizeThreshold;
	}

	public double getComputeTolerance() {
		return computeTolerance;
	}

	public void setComputeTolerance(double computeTolerance) {
		this.computeTolerance = computeTolerance;
	}

	public int getExcludeStrPredictorCategories() {
		return excludeStrPredictorCategories;
	}

	public void setExcludeStrPredictorCategories(int excludeStrPredictorCategories) {
		this.excludeStrPredictorCategories = excludeStrPredictorCategories;
	}

	public int getConvertNumPredictorCategories() {
		return convertNumPredictorCategories;
	}

	public void setConvertNumPredictorCategories(int convertNumPredictorCategories) {
		this.convertNumPredictorCategories = convertNumPredictorCategories;
	}

	public int getModelEffectThreshold() {
		return modelEffectThreshold;
	}

	public void setModelEffectThreshold(int modelEffectThreshold) {
		this.modelEffectThreshold = modelEffectThreshold;
	}

	public boolean isEnhanceFitRegression() {
		return enhanceFitRegression;
	}

	public void setEnhanceFitRegression(boolean enhanceFitRegression) {
		this.enhanceFitRegression = enhanceFitRegression;
	}
}
