/*
 * Carries the settings of one scoring run on top of the fit, forecast and common settings it
 * extends. These are the message sink, the encoding and parallel flags, the field positions of the
 * series keys and values, the counts of series and time points, the targets, the future-value flag
 * and a model cap. Apart from plain getters and setters, sendWarningMessage forwards only when a
 * message service is set, and setDimMetricFieldIndex derives the combined key positions. Arrays
 * and lists are stored as given, not copied.
 */
package com.qualara.ac.tsc.score.settings;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Everything time-series scoring needs: the score settings, where the series' fields are, how
 * many series and time points there are, which series are scored, and where the new data starts
 * relative to the model's (tsIndex, -1 for no new data).
 */
public class TSScoreSettings extends FitSettings {
	private ACMessageService messageService;
	/**
	 * Defaults to true, but the Boolean setter maps null to false, not to this default.
	 */
	private boolean dataEncoded = true;
	private boolean dataParallelMode = false;
	/**
	 * Empty until setDimMetricFieldIndex is called.
	 */
	private int[] splitFieldIndex = new int[0];
	private int[] dimMetricFieldIndex = new int[0];
	/**
	 * -1 until a metric field position is set.
	 */
	private int metricFieldIndex = -1;
	private String metricField;
	private String valueField;
	/**
	 * -1 until the values field position is set.
	 */
	private int valuesFieldIndex = -1;
	private int numOfSeries;
	private int numOfTimePoints;
	private Map<String, Integer> metricNum;
	private List<String> metricValueList;
	/**
	 * Starts empty, but setTargetList replaces it with the caller's own list.
	 */
	private List<FieldID> targetList = new ArrayList<FieldID>();
	private int tsIndex = -1;
	private boolean hasfutures = false;
	/**
	 * Null until set; there is no default here.
	 */
	private Integer reduceMaxModels;

	public ACMessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(ACMessageService messageService) {
		this.messageService = messageService;
	}

	public void sendWarningMessage(Messages msg, FieldID fieldID) {
		// Without a message service, the warning is dropped.
		if (messageService != null) {
			messageService.sendWarningMessage(msg, fieldID);
		}
	}

	public boolean isDataEncoded() {
		return dataEncoded;
	}

	public void setDataEncoded(boolean dataEncoded) {
		this.dataEncoded = dataEncoded;
	}

	public void setDataEncoded(Boolean dataEncoded) {
		// Null counts as false, e.g. setDataEncoded((Boolean) null) turns encoding off.
		this.dataEncoded = dataEncoded != null && dataEncoded;
	}

	public boolean isDataParallelMode() {
		return dataParallelMode;
	}

	public void setDataParallelMode(boolean dataParallelMode) {
		this.dataParallelMode = dataParallelMode;
	}

	public void setDataParallelMode(Boolean dataParallelMode) {
		this.dataParallelMode = dataParallelMode != null && dataParallelMode;
	}

	/**
	 * The split, dimension and metric fields of a series, in that order.
	 */
	public void setDimMetricFieldIndex(int[] splitFieldIndex, int[] dimFieldIndex, int metricFieldIndex) {
		this.splitFieldIndex = splitFieldIndex;
		this.metricFieldIndex = metricFieldIndex;
		// One slot per split and dimension field plus one for the metric, e.g. splits {2}, dims
		// {4, 5} and metric 7 give {2, 4, 5, 7}.
		dimMetricFieldIndex = new int[splitFieldIndex.length + dimFieldIndex.length + 1];
		System.arraycopy(splitFieldIndex, 0, dimMetricFieldIndex, 0, splitFieldIndex.length);
		System.arraycopy(dimFieldIndex, 0, dimMetricFieldIndex, splitFieldIndex.length, dimFieldIndex.length);
		// The metric position is always last, and the record iterator pairs the i-th code of a
		// series key with the i-th position here.
		dimMetricFieldIndex[dimMetricFieldIndex.length - 1] = metricFieldIndex;
	}

	public int[] getDimMetricFieldIndex() {
		return dimMetricFieldIndex;
	}

	public int[] getSplitFieldIndex() {
		return splitFieldIndex;
	}

	public int getMetricFieldIndex() {
		return metricFieldIndex;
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
	 * The number of models output per metric value, for mining-model outputs.
	 */
	public Map<String, Integer> getMetricNum() {
		return metricNum;
	}

	public void setMetricNum(Map<String, Integer> metricNum) {
		this.metricNum = metricNum;
	}

	public List<String> getMetricValueList() {
		return metricValueList;
	}

	/**
	 * Takes an ArrayList but keeps it as a List; the getter hands back that same list.
	 */
	public void setMetricValueList(ArrayList<String> metricValueList) {
		this.metricValueList = metricValueList;
	}

	public List<FieldID> getTargetList() {
		return targetList;
	}

	public void setTargetList(ArrayList<FieldID> targetList) {
		this.targetList = targetList;
	}

	public int getTsIndex() {
		return tsIndex;
	}

	public void setTsIndex(int tsIndex) {
		this.tsIndex = tsIndex;
	}

	/**
	 * Whether the input data holds values past the model's series (future predictor values).
	 */
	public boolean hasfutures() {
		return hasfutures;
	}

	public void setHasfutures(boolean hasfutures) {
		this.hasfutures = hasfutures;
	}

	public Integer getReduceMaxModels() {
		return reduceMaxModels;
	}

	public void setReduceMaxModels(Integer reduceMaxModels) {
		this.reduceMaxModels = reduceMaxModels;
	}
}
