package com.qualara.ac.tcm.ar.parameter;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.util.List;

/**
 * The auto regression setting.
 */
public class ARSetting {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	// is data encoded from model
	private boolean isDataEncoded = true;
	// target field series field ids
	private List<FieldID> targetList = null; 
	/**
	 * Defaults to false, and the parser always sets it explicitly.
	 */
	private boolean isOutOriginalVal = false;
	// forecast span, 1 by default
	private int forecastSpan = 1;
	private List<String> dimFieldList = null;
	private String metricField = null;
	private List<String> metricValueList = null;
	/**
	 * Stays -1 until set.
	 */
	private int valueFieldIndex = -1;	
	private String valueField = null;
	private List<Integer> dimFieldIndexList = null;
	/**
	 * Stays -1 until setDimensionMetricFieldIndex is called, and is then copied as the last
	 * element of the dimension-metric index array.
	 */
	private int metricFieldIndex = -1;
	/**
	 * Stays null when no message service is supplied, and target-name warnings are then not sent.
	 */
	private ACMessageService messageService = null;

	// maximum lag for forecasting
	private int maxLag = -1;
	
	
	/**
	 * @return if need to output original value of target series
	 */
	public boolean isOutOriginalVal() {
		return isOutOriginalVal;
	}
	
	/**
	 * @param isOutOriginalVal the isOutOriginalVal to set
	 */
	public void setOutOriginalVal(boolean isOutOriginalVal) {
		this.isOutOriginalVal = isOutOriginalVal;
	}
	
	/**
	 * @return the forecastSpan
	 */
	public int getForecastSpan() {
		return forecastSpan;
	}
	
	/**
	 * @param forecastSpan the forecastSpan to set
	 */
	public void setForecastSpan(int forecastSpan) {
		this.forecastSpan = forecastSpan;
	}
	
	/**
	 * @return the targetList
	 */
	public List<FieldID> getTargetList() {
		return targetList;
	}
	
	/**
	 * @param targetList the targetList to set
	 */
	public void setTargetList(List<FieldID> targetList) {
		this.targetList = targetList;
	}
	
	/**
	 * @return the metricField
	 */
	public String getMetricField() {
		return metricField;
	}

	/**
	 * @param metricField the metricField to set
	 */
	public void setMetricField(String metricField) {
		this.metricField = metricField;
	}

	/**
	 * @return the metricValueList
	 */
	public List<String> getMetricValueList() {
		return metricValueList;
	}

	/**
	 * @param metricValueList the metricValueList to set
	 */
	public void setMetricValueList(List<String> metricValueList) {
		this.metricValueList = metricValueList;
	}

	/**
	 * @return the dimFieldList
	 */
	public List<String> getDimFieldList() {
		return dimFieldList;
	}

	/**
	 * @param dimFieldList the dimFieldList to set
	 */
	public void setDimFieldList(List<String> dimFieldList) {
		this.dimFieldList = dimFieldList;
	}

	/**
	 * @return the valueFieldIndex
	 */
	public int getValueFieldIndex() {
		return valueFieldIndex;
	}

	/**
	 * @param valueFieldIndex the valueFieldIndex to set
	 */
	public void setValueFieldIndex(int valueFieldIndex) {
		this.valueFieldIndex = valueFieldIndex;
	}

	/**
	 * @return the valueField
	 */
	public String getValueField() {
		return valueField;
	}

	/**
	 * @param valueField the valueField to set
	 */
	public void setValueField(String valueField) {
		this.valueField = valueField;
	}

	public List<Integer> getDimFieldIndexList() {
		return dimFieldIndexList;
	}

	public void setDimFieldIndexList(List<Integer> dimFieldIndexList) {
		this.dimFieldIndexList = dimFieldIndexList;
	}

	/**
	 * Sets the dimension indexes and the metric index together, so the array from
	 * getDimensionMetricFieldIndex always reflects one consistent pair.
	 */
	public void setDimensionMetricFieldIndex(List<Integer> dimFieldList, int metricField) {
		metricFieldIndex = metricField;
		dimFieldIndexList = dimFieldList;
	}

	/**
	 * Builds the dimension indexes followed by the metric index, which is always the last element.
	 * For example, dims [2, 5] and metric 7 give [2, 5, 7]. With no dimension list the array holds
	 * only the metric index. ParametersParser relies on this order to line up series values with
	 * fields.
	 */
	public int[] getDimensionMetricFieldIndex() {
		int[] indexes = new int[1];
		if(dimFieldIndexList != null){
			int size = dimFieldIndexList.size();
			indexes = new int[size + 1]; 
			for(int i = 0; i < size; i++){
				indexes[i] = dimFieldIndexList.get(i);			
			}
		}
		indexes[indexes.length - 1] = metricFieldIndex;
		return indexes;
	}

	/**
	 * @return the isDataEncoded
	 */
	public boolean isDataEncoded() {
		return isDataEncoded;
	}

	/**
	 * @param isDataEncoded the isDataEncoded to set
	 */
	public void setDataEncoded(boolean isDataEncoded) {
		this.isDataEncoded = isDataEncoded;
	}

	/**
	 * @return the messageService
	 */
	public ACMessageService getMessageService() {
		return messageService;
	}

	/**
	 * @param messageService the messageService to set
	 */
	public void setMessageService(ACMessageService messageService) {
		this.messageService = messageService;
	}
	
	/**
	 * @return the maxLag
	 */
	public int getMaxLag() {
		return maxLag;
	}
	
	/**
	 * @param maxLag the maxLag to set
	 */
	public void setMaxLag(int maxLag) {
		this.maxLag = maxLag;
	}
}
