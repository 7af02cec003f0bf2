/*
 * Holds the parameters for the PPM engine as one mutable bean: field indices for the target,
 * inputs, locations, time index and area size, switches for intercept, Type III and location
 * clustering, and numeric thresholds for missing records, sample counts, tolerance and predictor
 * categories. Three constructors each fill a different subset and leave the rest at the field
 * defaults, and setters can change any value later. The lists are kept by reference, so the
 * getters return the same lists the caller passed in. equals and hashCode compare settings by
 * value over most fields.
 */
package com.qualara.ac.ppm.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for storing all of the parameters and settings for PPM engine
 *
 */
public class PPMSettings {

	/**
	 * Default for significanceLevel in the no-argument constructor, and the starting value of
	 * confidenceLevel under every constructor, since none of them assigns it.
	 */
	public static final double SIGNIFICANCE_LEVEL = 0.05;
	/**
	 * Default AR lag order for the no-argument constructor; the other constructors take the lag as
	 * an argument.
	 */
	public static final int AR_LAG_DEF_VAL = 1;

	// The target field
	private int targetField;

	// List of input fields
	private List<Integer> inputFieldList;

	// List of location fields
	private List<Integer> locationFieldList;

	// time index field
	private int timeIndexField;
	
	// areaSizeField
	private int areaSizeField;

	// Intercept on/off
	private boolean intercept;

	// Compute Type III criteria on/off
	private boolean isComputeTypeIII;
	
	// Compute clustering locations on/off
	private boolean isComputeLocationCluster;
	
	// Number of top n location clusters
	private int topNCluster;
	
	// similarity threshold for clustering locations
	private double similarityThreshold;
	
	// AR Lag order
	private int arLag;

	// Significance level of the model
	private double significanceLevel;

	// Confidence level of coefficients
	private double confidenceLevel = PPMSettings.SIGNIFICANCE_LEVEL;

	// Threshold of skipping missing rows in percentage
	private double missingRecordsRatio = 0.05;

	// Threshold of min number of clean samples for target field
	private int targetCountThreshold = 10;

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

	/**
	 * Target and time index start at -1, while areaSizeField, topNCluster and similarityThreshold
	 * keep 0 and both Type III and clustering stay off. The two lists start empty and can be
	 * filled through the getters.
	 */
	public PPMSettings() {
		targetField = -1;
		inputFieldList = new ArrayList<Integer>();
		locationFieldList = new ArrayList<Integer>();
		timeIndexField = -1;
		intercept = true;
		arLag = AR_LAG_DEF_VAL;
		significanceLevel = SIGNIFICANCE_LEVEL;
	}

	/**
	 * Constructor with missing records ratio and data size threshold.
	 */
	public PPMSettings( final int targetField,
						final List<Integer> inputFieldList,
						final List<Integer> locationFieldList,
						final int timeIndexField,
						final boolean intercept,
						final int arLag,
						final double significanceLevel,
						final double missingRecordsRatio,
						final int dataSizeThreshold)
	{
		// Lists are stored as given, not copied, so later changes by the caller show up here. Type
		// III, clustering, topNCluster, similarityThreshold and areaSizeField keep their zero
		// defaults.
		this.targetField = targetField;
		this.inputFieldList = inputFieldList;
		this.locationFieldList = locationFieldList;
		this.timeIndexField = timeIndexField;
		this.intercept = intercept;
		this.arLag = arLag;
		this.significanceLevel = significanceLevel;
		this.missingRecordsRatio = missingRecordsRatio;
		this.dataSizeThreshold = dataSizeThreshold;
	}

	/**
	 * Constructor with Type III and location clustering options.
	 * The variogramModelOrder argument is not used.
	 */
	public PPMSettings( final int targetField,
						final List<Integer> inputFieldList,
						final List<Integer> locationFieldList,
						final int timeIndexField,
						final boolean intercept,
						final boolean isComputeTypeIII,
						final boolean isComputeLocationCluster,
						final double similarityThreshold,
						final int topNCluster,
						final int arLag,
						final double variogramModelOrder,
						final double significanceLevel)
	{
		// Unlike the previous constructor, this one does not take missingRecordsRatio or
		// dataSizeThreshold, so they stay at 0.05 and 5000.
		this.targetField = targetField;
		this.inputFieldList = inputFieldList;
		this.locationFieldList = locationFieldList;
		this.timeIndexField = timeIndexField;
		this.intercept = intercept;
		this.isComputeTypeIII = isComputeTypeIII;
		this.arLag = arLag;
		this.significanceLevel = significanceLevel;
		this.isComputeLocationCluster = isComputeLocationCluster;
		this.similarityThreshold = similarityThreshold;
		this.topNCluster = topNCluster;
	}

	public int getTargetField() {
		return targetField;
	}

	/**
	 * Returns the stored list itself, so adding to it changes these settings and their equals and
	 * hashCode results.
	 */
	public List<Integer> getInputFieldList() {
		return inputFieldList;
	}

	public List<Integer> getLocationFieldList() {
		return locationFieldList;
	}

	public int getTimeIndexField() {
		return timeIndexField;
	}

	public boolean isIntercept() {
		return intercept;
	}

	public boolean isComputeTypeIII() {
		return isComputeTypeIII;
	}

	public void setComputeTypeIII(boolean isComputeTypeIII) {
		this.isComputeTypeIII = isComputeTypeIII;
	}

	public int getArLag() {
		return arLag;
	}

	public double getSignificanceLevel() {
		return significanceLevel;
	}

	/**
	 * Stays at 0.05 unless setConfidenceLevel is called; it takes no part in equals or hashCode.
	 */
	public double getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public void setTargetField(int targetField) {
		this.targetField = targetField;
	}

	/**
	 * The list is kept by reference. Null is accepted: equals and hashCode treat it as a value of
	 * its own, and toString prints it as null.
	 */
	public void setInputFieldList(List<Integer> inputFieldList) {
		this.inputFieldList = inputFieldList;
	}

	public void setLocationFieldList(List<Integer> locationFieldList) {
		this.locationFieldList = locationFieldList;
	}

	public void setTimeIndexField(int timeIndexField) {
		this.timeIndexField = timeIndexField;
	}

	public void setIntercept(boolean intercept) {
		this.intercept = intercept;
	}

	public void setArLag(int arLag) {
		this.arLag = arLag;
	}

	public void setSignificanceLevel(double significanceLevel) {
		this.significanceLevel = significanceLevel;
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

	/**
	 * No constructor takes targetCountThreshold, so this setter is the only way to move it from
	 * 10.
	 */
	public int getTargetCountThreshold() {
		return targetCountThreshold;
	}

	public void setTargetCountThreshold(int targetCountThreshold) {
		this.targetCountThreshold = targetCountThreshold;
	}
	
	/**
	 * Defaults to 1e-12 and, like the category limits below, can only be changed through its
	 * setter.
	 */
	public double getComputeTolerance() {
		return computeTolerance;
	}

	public void setComputeTolerance(double computeTolerance) {
		this.computeTolerance = computeTolerance;
	}
	
	public int getExcludeStrPredictorCategories() {
		return excludeStrPredictorCategories;
	}
	public void setExcludeStrPredictorCategories(
			int excludeStrPredictorCategories) {
		this.excludeStrPredictorCategories = excludeStrPredictorCategories;
	}
	public int getConvertNumPredictorCategories() {
		return convertNumPredictorCategories;
	}
	public void setConvertNumPredictorCategories(
			int convertNumPredictorCategories) {
		this.convertNumPredictorCategories = convertNumPredictorCategories;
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

	/**
	 * Settable only here from its default of 300, and left out of equals, hashCode and toString.
	 */
	public int getModelEffectThreshold() {
		return modelEffectThreshold;
	}

	public void setModelEffectThreshold(int modelEffectThreshold) {
		this.modelEffectThreshold = modelEffectThreshold;
	}
	
	public double getSimilarityThreshold() {
		return similarityThreshold;
	}

	public void setSimilarityThreshold(double similarityThreshold) {
		this.similarityThreshold = similarityThreshold;
	}
	
	/**
	 * No constructor sets areaSizeField. equals compares it, but hashCode does not mix it in, and
	 * equal objects still get equal hashes.
	 */
	public int getAreaSizeField() {
		return areaSizeField;
	}

	public void setAreaSizeField(int areaSizeField) {
		this.areaSizeField = areaSizeField;
	}

	@Override
	public String toString() {
		// Lists print through their own toString, so an ArrayList of 1 and 2 prints as [1, 2].
		// targetCountThreshold and modelEffectThreshold are not included.
		StringBuilder builder = new StringBuilder();
		builder.append("PPMSettings [targetField=");
		builder.append(targetField);
		builder.append(", inputFieldList=");
		builder.append(inputFieldList);
		builder.append(", locationFieldList=");
		builder.append(locationFieldList);
		builder.append(", timeIndexField=");
		builder.append(timeIndexField);
		builder.append(", intercept=");
		builder.append(intercept);
		builder.append(", areaSizeField=");
		builder.append(areaSizeField);
		builder.append(", isComputeTypeIII=");
		builder.append(isComputeTypeIII);
		builder.append(", isComputeLocationCluster=");
		builder.append(isComputeLocationCluster);
		builder.append(", topNCluster=");
		builder.append(topNCluster);
		builder.append(", similarityThreshold=");
		builder.append(similarityThreshold);
		builder.append(", spatialCovarianceMaxtrixMethod=");
		builder.append(", arLag=");
		builder.append(arLag);
		builder.append(", significanceLevel=");
		builder.append(significanceLevel);
		builder.append(", confidenceLevel=");
		builder.append(confidenceLevel);
		builder.append(", missingRecordsRatio=");
		builder.append(missingRecordsRatio);
		builder.append(", dataSizeThreshold=");
		builder.append(dataSizeThreshold);
		builder.append(", computeTolerance=");
		builder.append(computeTolerance);
		builder.append(", excludeStrPredictorCategories=");
		builder.append(excludeStrPredictorCategories);
		builder.append(", convertNumPredictorCategories=");
		builder.append(convertNumPredictorCategories);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		// Starting from 1, arLag = 1 gives 31 * 1 + 1 = 32. Each later field multiplies the
		// running value by 31 before adding its own hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + arLag;
		long temp;
		// A double is folded by XOR-ing the high and low 32 bits of its bit pattern, the same way
		// Double.hashCode does.
		temp = Double.doubleToLongBits(computeTolerance);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + convertNumPredictorCategories;
		result = prime * result + dataSizeThreshold;
		result = prime * result + excludeStrPredictorCategories;
		// A null list adds 0; otherwise List.hashCode is used, which depends on element order.
		result = prime * result
				+ ((inputFieldList == null) ? 0 : inputFieldList.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (intercept ? 1231 : 1237);
		result = prime * result + (isComputeLocationCluster ? 1231 : 1237);
		result = prime * result + (isComputeTypeIII ? 1231 : 1237);
		result = prime
				* result
				+ ((locationFieldList == null) ? 0 : locationFieldList
						.hashCode());
		temp = Double.doubleToLongBits(missingRecordsRatio);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(significanceLevel);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(similarityThreshold);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + targetField;
		result = prime * result + timeIndexField;
		result = prime * result + topNCluster;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// plain PPMSettings.
		if (getClass() != obj.getClass())
			return false;
		PPMSettings other = (PPMSettings) obj;
		if (arLag != other.arLag)
			return false;
		// Doubles are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ, which
		// matches how hashCode treats them.
		if (Double.doubleToLongBits(computeTolerance) != Double
				.doubleToLongBits(other.computeTolerance))
			return false;
		if (convertNumPredictorCategories != other.convertNumPredictorCategories)
			return false;
		if (dataSizeThreshold != other.dataSizeThreshold)
			return false;
		if (excludeStrPredictorCategories != other.excludeStrPredictorCategories)
			return false;
		// A null list equals only a null list. Otherwise List.equals needs the same elements in
		// the same order, so [1, 2] and [2, 1] differ.
		if (inputFieldList == null) {
			if (other.inputFieldList != null)
				return false;
		} else if (!inputFieldList.equals(other.inputFieldList))
			return false;
		if (intercept != other.intercept)
			return false;
		if (isComputeLocationCluster != other.isComputeLocationCluster)
			return false;
		if (isComputeTypeIII != other.isComputeTypeIII)
			return false;
		if (locationFieldList == null) {
			if (other.locationFieldList != null)
				return false;
		} else if (!locationFieldList.equals(other.locationFieldList))
			return false;
		if (Double.doubleToLongBits(missingRecordsRatio) != Double
				.doubleToLongBits(other.missingRecordsRatio))
			return false;
		if (Double.doubleToLongBits(significanceLevel) != Double
				.doubleToLongBits(other.significanceLevel))
			return false;
		if (Double.doubleToLongBits(similarityThreshold) != Double
				.doubleToLongBits(other.similarityThreshold))
			return false;
		if (targetField != other.targetField)
			return false;
		if (timeIndexField != other.timeIndexField)
			return false;
		if (topNCluster != other.topNCluster)
			return false;
		if (areaSizeField != other.areaSizeField)
			return false;
		// confidenceLevel, targetCountThreshold and modelEffectThreshold are never compared, so
		// settings that differ only in those count as equal.
		return true;
	}
}
