package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.i18n.Messages;

import java.util.List;

/**
 * The parameters for StemAssessment
 */
public class SASettings extends AnalysisSettings {
	/** The root time series of analysis */
	private List<String> rootTimeSeries;

	/** the start time point to analyze, 0-based */
	private int startTimePointIndex;

	/** the end time point to analyze, 0-based */
	private int endTimePointIndex;

	/**
	 * the further time point to analyze, 0-based, here is the furthest time point for simple rolling forecast,
	 * the furthest time point for advanced rolling forecast = the furthest time point + 
	 * the youngest generation - the oldest generation + 1 (to check the error)
	 */
	private int furthestTimePointIndex;

	@Override
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/** whether to get substituted values from data series */
	private boolean getSubstitutedValuesFromData = false;
	
	/** the series of data provide substituted values */
	private List<String> substitutedValuesSeries = null;
	
	/** the start index of the substituted values in substitutedValuesSeries */
	private int substitutedValuesStartIndexInSeries = -1;
	
	/** 
	 * the substituted values for future unknown data 
	 * it is used to keep data consistent between different callings
	 */
	private double[] substitutedValues;

	/** the target time series of analysis */
	private List<List<String>> targetTimeSeries;

	/**
	 * The youngest(largest) of the generation
	 */
	private int yongestGeneration;

	/** the method to get substituted values for target data */
	private SubstitutedValuesMethod method = SubstitutedValuesMethod.FIRST_PREDICTED;
	
	/**
	 * Whether to output AR model information
	 */
	private boolean isComputeARModel;
	
	/** max generated targets number /
	 *  = discarded number of previous generation *
	 *  survived number of root in next generation /
	 *  generated number of current generation
	 */
	private int maxTargetsNum;
	
	/**
	 * The time setting
	 */
	private TimeSettings timeSettings;
	
	/**
	 * Whether raw values are to be outputed
	 */
	private boolean isRawValues;

	/**
	 * Whether confidence intervals information is to be outputed
	 */
	private boolean isConfidenceIntervals;
	
	/**
	 * The tag of the scenario
	 */
	private String scenarioID = "";

	/**
	 * The value of the confidence level
	 */
	private double confidenceLevel = 0.95;

	/**
	 * Whether original data is read-only
	 */
	private boolean isReadOnlyOriginalData = false;
	
	/***********************************************************************
	 ****************** getter and setter
	 ***********************************************************************/

	/**
	 * Get the anchor time series. The anchor time series is the root of the
	 * target time series. It is deterministic. That is, the value of the time
	 * series is input and does not need to forecast.
	 * 
	 * @return the anchor (root) time series
	 */
	public List<String> getRootTimeSeries() {
		return rootTimeSeries;
	}

	/**
	 * Set the anchor time series. The anchor time series is the root of the
	 * target time series. It is deterministic. That is, the value of the time
	 * series is input and does not need to forecast.
	 * 
	 * @param anchorTimeSeries the anchor (root) time series
	 */
	public void setRootTimeSeries(List<String> anchorTimeSeries) {
		this.rootTimeSeries = anchorTimeSeries;
	}

	public int getStartTimePointIndex() {
		return startTimePointIndex;
	}

	public void setStartTimePointIndex(int startTimePointIndex) {
		// None of the index setters check anything. The start, end and furthest indices are only
		// compared against each other in validate, so they can be set in any order.
		this.startTimePointIndex = startTimePointIndex;
	}

	public int getEndTimePointIndex() {
		return endTimePointIndex;
	}

	public void setEndTimePointIndex(int endTimePointIndex) {
		this.endTimePointIndex = endTimePointIndex;
	}

	public int getFurthestTimePointIndex() {
		// validate requires this to be between endTimePointIndex and t + 10.
		return furthestTimePointIndex;
	}

	public void setFurthestTimePointIndex(int furthestTimePointIndex) {
		this.furthestTimePointIndex = furthestTimePointIndex;
	}

	public boolean isGetSubstitutedValuesFromData() {
		return getSubstitutedValuesFromData;
	}

	public void setGetSubstitutedValuesFromData(
			boolean getSubstitutedValuesFromData) {
		this.getSubstitutedValuesFromData = getSubstitutedValuesFromData;
	}

	public List<String> getSubstitutedValuesSeries() {
		return substitutedValuesSeries;
	}

	public void setSubstitutedValuesSeries(List<String > substitutedValuesSeries) {
		this.substitutedValuesSeries = substitutedValuesSeries;
	}

	public int getSubstitutedValuesStartIndexInSeries() {
		return substitutedValuesStartIndexInSeries;
	}

	public void setSubstitutedValuesStartIndexInSeries(
			int substitutedValuesStartIndexInSeries) {
		this.substitutedValuesStartIndexInSeries = substitutedValuesStartIndexInSeries;
	}
	
	public double[] getSubstitutedValues() {
		return substitutedValues;
	}

	/**
	 * The array is kept by reference. Its length is only checked in validate, where it must equal
	 * end minus start.
	 */
	public void setSubstitutedValues(double[] substitutedValues) {
		this.substitutedValues = substitutedValues;
	}

	/**
	 * Get the target time series of the root time series.
	 * 
	 * @return the target time series of the root time series
	 * @see {@link #targetTimeSeries}
	 */
	public List<List<String>> getTargetTimeSeries() {
		return targetTimeSeries;
	}

	/**
	 * Set the target time series of the root time series.
	 * 
	 * @param targetTimeSeries
	 *            the target time series of the root time series
	 */
	public void setTargetTimeSeries(List<List<String>> targetTimeSeries) {
		this.targetTimeSeries = targetTimeSeries;
	}

	public int getYongestGeneration() {
		return yongestGeneration;
	}

	public void setYongestGeneration(int yongestGeneration) {
		this.yongestGeneration = yongestGeneration;
	}

	/**
	 * Get the method to get substituted values for target data
	 * @return the method to get substituted values for target data
	 */
	public SubstitutedValuesMethod getMethod() {
		return method;
	}

	/**
	 * Set the method to get substituted values for target data
	 * @param method the method to get substituted values for target data
	 */
	public void setMethod(SubstitutedValuesMethod method) {
		this.method = method;
	}
	
	/**
	 * return whether to output AR model information
	 * @return  whether to output AR model information
	 */
	public boolean isComputeARModel() {
		return isComputeARModel;
	}

	/** set whether to output AR model information
	 * @param isComputeARModel 
	 * 			whether to output AR model information
	 */
	public void setComputeARModel(boolean isComputeARModel) {
		this.isComputeARModel = isComputeARModel;
	}
	
	/**
	 * Get the max generated targets number/ = discarded number of previous generation * survived number of root in next generation / generated number of current generation
	 * @return	the max generated targets number/ = discarded number of previous generation * survived number of root in next generation / generated number of current generation
	 */
	public int getMaxTargetsNum() {
		return maxTargetsNum;
	}

	/**
	 * Set the max generated targets number/ = discarded number of previous generation * survived number of root in next generation / generated number of current generation
	 * @param maxTargetsNum the max generated targets number/ = discarded number of previous generation * survived number of root in next generation / generated number of current generation
	 */
	public void setMaxTargetsNum(int maxTargetsNum) {
		this.maxTargetsNum = maxTargetsNum;
	}

	/**
	 * Get the time setting
	 * @return	the time setting
	 */
	public TimeSettings getTimeSettings() {
		return timeSettings;
	}

	/**
	 * Set the time setting
	 * @param timeSettings	the time setting
	 */
	public void setTimeSettings(TimeSettings timeSettings) {
		this.timeSettings = timeSettings;
	}

	/**
	 * Get whether raw values are to be outputed
	 * @return Whether raw values are to be outputed
	 */
	public boolean isRawValues() {
		return isRawValues;
	}

	/**
	 * Set whether raw values are to be outputed
	 * @param isRawValues Whether raw values are to be outputed
	 */
	public void setRawValues(boolean isRawValues) {
		this.isRawValues = isRawValues;
	}

	/**
	 * Get whether confidence intervals information is to be outputed
	 * @return Whether confidence intervals information is to be outputed
	 */
	public boolean isConfidenceIntervals() {
		return isConfidenceIntervals;
	}
	
	/**
	 * Set whether confidence intervals information is to be outputed
	 * @param isConfidenceIntervals Whether confidence intervals information is to be outputed
	 */
	public void setConfidenceIntervals(boolean isConfidenceIntervals) {
		this.isConfidenceIntervals = isConfidenceIntervals;
	}

	/**
	 * Get The tag of the scenario
	 * @return The tag of the scenario
	 */
	public String getScenarioID() {
		return scenarioID;
	}

	/**
	 * Set The tag of the scenario
	 * @param scenarioID The tag of the scenario
	 */
	public void setScenarioID(String scenarioID) {
		// Any string, including null, is stored as is. The initial value is an empty string.
		this.scenarioID = scenarioID;
	}

	/**
	 * Get The value of the confidence level
	 * @return The value of the confidence level
	 */
	public double getConfidenceLevel() {
		return confidenceLevel;
	}

	/**
	 * Set The value of the confidence level
	 * @param confidenceLevel The value of the confidence level
	 */
	public void setConfidenceLevel(double confidenceLevel) {
		// validate does not range-check this value. The default is 0.95.
		this.confidenceLevel = confidenceLevel;
	}
	
	/**
	 * Get Whether original data is read-only
	 * @return Whether original data is read-only
	 */
	public boolean isReadOnlyOriginalData() {
		return isReadOnlyOriginalData;
	}

	/**
	 * Set Whether original data is read-only
	 * @param isReadOnlyOriginalData Whether original data is read-only
	 */
	public void setReadOnlyOriginalData(boolean isReadOnlyOriginalData) {
		this.isReadOnlyOriginalData = isReadOnlyOriginalData;
	}
	
	/***********************************************************************
	 ****************** for validation
	 ***********************************************************************/
	@Override
	public void validate() {
		// The inherited checks run first, so lag, t and numOfTimePoints are checked before they
		// are used below.
		super.validate();
		// Range rules: start >= lag - 1, start < end, and end <= furthest <= t + 10. For example,
		// with lag 2, end 20 and t 20, start may be 1 to 19 and furthest may be 20 to 30.
		if (startTimePointIndex < lag - 1 || startTimePointIndex >= endTimePointIndex
				|| furthestTimePointIndex < endTimePointIndex || furthestTimePointIndex > t
				+ 10) {
			throw new ACException(Messages.INVALID_TIME_POINT_RANGE);
		}
		
		// One substituted value per step from start to end. For example, start 10 and end 14 take
		// 4 values.
		int subsValuesLen = endTimePointIndex - startTimePointIndex;
		// A null array skips this check, so only a given array must match the length.
		if (substitutedValues != null && substitutedValues.length != subsValuesLen) {
			throw new ACException(Messages.INVALID_SUBSTITUTED_VALUES);
		}
		
		// Applies only when values come from data. The series must hold subsValuesLen points from
		// the start index on. For example, start index 5 with 4 values needs at least 9 time
		// points.
		if (isGetSubstitutedValuesFromData() && numOfTimePoints < substitutedValuesStartIndexInSeries + subsValuesLen) {
			throw new ACException(Messages.INVALID_SUBSTITUTED_VALUES);
		}
		
		// The requirement is capped at t, so a furthest index past t needs only t points. For
		// example, with t 20, furthest 25 needs 20 points and furthest 15 needs 14.
		if (numOfTimePoints < Math.min(furthestTimePointIndex - 1, t)) {
			throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
		}
	}
}
