/*
 * Plain holder with no logic beyond defaults and null handling: each value is stored by a setter
 * and read back by its getter, and nothing checks how the values relate. Array and list getters
 * return the stored objects themselves, so changes a caller makes to them change these settings.
 * Setters that store a boxed Integer or Double into a primitive field unbox it, so they must not
 * get null. The two boxed Boolean setters turn null into false.
 */
package com.qualara.ac.tsc.analysis.parameter;

import com.qualara.ac.actimeseries.meta.FieldID;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a scenario analysis: where the series' fields are, the target series, the
 * substituted predictor values and the time points they replace (start inclusive, end
 * exclusive), how far the targets are forecast, and the outputs.
 */
public class SASettings {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Field-index arrays start empty rather than null, so their lengths can be read before they
	 * are set.
	 */
	private int[] splitFieldIndex = new int[0];
	private int[] dimFieldIndex = new int[0];
	private int[] dimMetricFieldIndex = new int[0];
	private String metricField;
	private String valueField;
	/**
	 * Starts at -1, outside any valid index, until setValuesFieldIndex is called.
	 */
	private int valuesFieldIndex = -1;
	/**
	 * Data counts as encoded unless set otherwise.
	 */
	private boolean dataEncoded = true;
	private int numOfSeries;
	private int numOfTimePoints;
	private int tsIndex = -1;
	private List<FieldID> targetSeries = new ArrayList<FieldID>();
	private List<String> metricValueList = new ArrayList<String>();
	private List<SubstitutedValues> substitutedValues = new ArrayList<SubstitutedValues>();
	private String scenarioID;
	private boolean confidenceIntervals = false;
	/**
	 * Level used when setConfidenceLevel is never called.
	 */
	private double confidenceLevel = 0.95;
	private boolean outputRawScoreValues = false;
	private boolean hasFutureValues = false;
	/**
	 * Mode kept unless setParallelMode replaces it.
	 */
	private String parallelMode = "AUTO_SELECT";
	/**
	 * Boxed, so it stays null until set; getReduceMaxModels can return null, and unboxing that
	 * result throws NullPointerException.
	 */
	private Integer reduceMaxModels;
	private TimeSettings timeSettings;
	/**
	 * The three time-point indexes and forecastSpan start at 0, unlike tsIndex at -1, so 0 here
	 * cannot be told apart from a value that was set.
	 */
	private int startTimePointIndex;
	private int endTimePointIndex;
	private int furthestTimePointIndex;
	private int forecastSpan;

	public int[] getSplitFieldIndex() {
		return splitFieldIndex;
	}

	public void setSplitFieldIndex(int[] splitFieldIndex) {
		this.splitFieldIndex = splitFieldIndex;
	}

	public int[] getDimFieldIndex() {
		return dimFieldIndex;
	}

	public void setDimFieldIndex(int[] dimFieldIndex) {
		this.dimFieldIndex = dimFieldIndex;
	}

	public int[] getDimMetricFieldIndex() {
		return dimMetricFieldIndex;
	}

	public void setDimMetricFieldIndex(int[] dimMetricFieldIndex) {
		this.dimMetricFieldIndex = dimMetricFieldIndex;
	}

	public String getMetricField() {
		return metricField;
	}

	public void setMetricField(String metricField) {
		this.metricField = metricField;
	}

	public String getValueField() {
		return valueField;
	}

	public void setValueField(String valueField) {
		this.valueField = valueField;
	}

	public int getValuesFieldIndex() {
		return valuesFieldIndex;
	}

	public void setValuesFieldIndex(int valuesFieldIndex) {
		this.valuesFieldIndex = valuesFieldIndex;
	}

	public boolean isDataEncoded() {
		return dataEncoded;
	}

	public void setDataEncoded(boolean dataEncoded) {
		this.dataEncoded = dataEncoded;
	}

	public int getNumOfSeries() {
		return numOfSeries;
	}

	public void setNumOfSeries(int numOfSeries) {
		this.numOfSeries = numOfSeries;
	}

	public int getNumOfTimePoints() {
		return numOfTimePoints;
	}

	public void setNumOfTimePoints(int numOfTimePoints) {
		this.numOfTimePoints = numOfTimePoints;
	}

	/**
	 * The index in the input data of the model's last time point.
	 */
	public int getTsIndex() {
		// Returns -1 until setTsIndex is called.
		return tsIndex;
	}

	public void setTsIndex(int tsIndex) {
		this.tsIndex = tsIndex;
	}

	public List<FieldID> getTargetSeries() {
		return targetSeries;
	}

	public void setTargetSeries(List<FieldID> targetSeries) {
		this.targetSeries = targetSeries;
	}

	public List<String> getMetricValueList() {
		return metricValueList;
	}

	/**
	 * Takes an ArrayList though the field is a List, so other List types must be copied into one
	 * first.
	 */
	public void setMetricValueList(ArrayList<String> metricValueList) {
		this.metricValueList = metricValueList;
	}

	public List<SubstitutedValues> getSubstitutedValues() {
		return substitutedValues;
	}

	public void setSubstitutedValues(List<SubstitutedValues> substitutedValues) {
		this.substitutedValues = substitutedValues;
	}

	public String getScenarioID() {
		return scenarioID;
	}

	public void setScenarioID(String scenarioID) {
		this.scenarioID = scenarioID;
	}

	public boolean isConfidenceIntervals() {
		return confidenceIntervals;
	}

	/**
	 * A null argument counts as false rather than failing.
	 */
	public void setConfidenceIntervals(Boolean confidenceIntervals) {
		this.confidenceIntervals = confidenceIntervals != null && confidenceIntervals;
	}

	public double getConfidenceLevel() {
		return confidenceLevel;
	}

	/**
	 * Unboxing makes a null argument throw NullPointerException, leaving the previous level in
	 * place.
	 */
	public void setConfidenceLevel(Double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	/**
	 * Whether the forecasts without the scenario are output too.
	 */
	public boolean isOutputRawScoreValues() {
		return outputRawScoreValues;
	}

	/**
	 * Null is treated as false, as in setConfidenceIntervals.
	 */
	public void setOutputRawScoreValues(Boolean outputRawScoreValues) {
		this.outputRawScoreValues = outputRawScoreValues != null && outputRawScoreValues;
	}

	/**
	 * Whether the input series reach past the model's time points.
	 */
	public boolean hasFutureValues() {
		return hasFutureValues;
	}

	public void setHasFutureValues(boolean hasFutureValues) {
		this.hasFutureValues = hasFutureValues;
	}

	/**
	 * Every input series is output (not a parameter of scenario analysis: always false).
	 */
	public boolean isOutputInputData() {
		return false;
	}

	/**
	 * The original values of the targets are output (not a parameter: always false).
	 */
	public boolean isOutputOrgVal() {
		return false;
	}

	public String getParallelMode() {
		return parallelMode;
	}

	public void setParallelMode(String parallelMode) {
		this.parallelMode = parallelMode;
	}

	public Integer getReduceMaxModels() {
		return reduceMaxModels;
	}

	/**
	 * Accepts null, unlike the other Integer setters, because the field is boxed too.
	 */
	public void setReduceMaxModels(Integer reduceMaxModels) {
		this.reduceMaxModels = reduceMaxModels;
	}

	public TimeSettings getTimeSettings() {
		return timeSettings;
	}

	public void setTimeSettings(TimeSettings timeSettings) {
		this.timeSettings = timeSettings;
	}

	public int getStartTimePointIndex() {
		return startTimePointIndex;
	}

	/**
	 * Like the end and furthest time-point setters, this unboxes its Integer, so null throws
	 * NullPointerException.
	 */
	public void setStartTimePointIndex(Integer startTimePointIndex) {
		this.startTimePointIndex = startTimePointIndex;
	}

	public int getEndTimePointIndex() {
		return endTimePointIndex;
	}

	public void setEndTimePointIndex(Integer endTimePointIndex) {
		this.endTimePointIndex = endTimePointIndex;
	}

	public int getFurthestTimePointIndex() {
		return furthestTimePointIndex;
	}

	public void setFurthestTimePointIndex(Integer furthestTimePointIndex) {
		this.furthestTimePointIndex = furthestTimePointIndex;
	}

	public int getForecastSpan() {
		return forecastSpan;
	}

	public void setForecastSpan(int forecastSpan) {
		this.forecastSpan = forecastSpan;
	}
}
