/*
 * Holds one parsed map result: a map from field index to field statistics, a list of time-sample
 * detection results, or both. DSMapResultParser fills it through the setters and uses isEmpty to
 * drop results that received neither.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.actimeseries.datetime.detect.samples.MinNSamples;
import com.qualara.ac.descriptives.statistics.univariate.MRFieldStatistics;

import java.util.List;
import java.util.Map;

/**
 * data summaries map result implementation
 */
public class DataSumamriesMapResult {
	/**
	 * Map of field index and field statistics object
	 */
	private Map<Integer, MRFieldStatistics> fieldStatisticsMap;
	
	public String copyright() { return "Copyright Example Vendor 2011"; }
	
	/**
	 * List of time minNSamples detection result
	 */
	private List<MinNSamples> timeMinNSamplesList = null;
	
	public Map<Integer, MRFieldStatistics> getFieldStatisticsMap() {
		return fieldStatisticsMap;
	}
	
	/**
	 * Only null counts as missing here, so a result holding an empty map or an empty list is not
	 * empty.
	 */
	public boolean isEmpty() {
		return fieldStatisticsMap == null && timeMinNSamplesList == null;
	}
	
	public List<MinNSamples> getTimeMinNSamplesList() {
		return timeMinNSamplesList;
	}

	public void setFieldStatisticsMap(
			Map<Integer, MRFieldStatistics> fieldStatisticsMap) {
		this.fieldStatisticsMap = fieldStatisticsMap;
	}

	public void setTimeMinNSamplesList(List<MinNSamples> timeMinNSamplesList) {
		this.timeMinNSamplesList = timeMinNSamplesList;
	}
}
