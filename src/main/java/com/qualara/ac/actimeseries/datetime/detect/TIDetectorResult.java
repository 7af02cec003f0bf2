/*
 * Holds the outcome of a time-interval detection as a mutable bean: whether the series is regular,
 * the converter settings found, a period, and metadata and data-quality details, each set and read
 * through plain accessors.
 */
package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.actimeseries.datetime.ConvertorSettings;

public class TIDetectorResult {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Defaults to false until setRegular is called.
	 */
	protected boolean isRegular;

	/**
	 * Null until set; the getter hands back the stored reference itself.
	 */
	protected ConvertorSettings intervalResult;
	/**
	 * Defaults to 0 if never set; nothing here limits its range.
	 */
	protected int period;
	protected TIDMetaInfo metaInfo;
	protected TIDDataQualityInfo dataQualityInfo;

	public void setRegular(boolean isRegular) {
		this.isRegular = isRegular;
	}

	public void setIntervalResult(ConvertorSettings intervalResult) {
		this.intervalResult = intervalResult;
	}

	public boolean isRegular() {
		return isRegular;
	}

	public ConvertorSettings getIntervalResult() {
		return intervalResult;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public TIDMetaInfo getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(TIDMetaInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	public TIDDataQualityInfo getDataQualityInfo() {
		return dataQualityInfo;
	}

	public void setDataQualityInfo(TIDDataQualityInfo dataQualityInfo) {
		this.dataQualityInfo = dataQualityInfo;
	}
}
