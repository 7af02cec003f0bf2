/*
 * Holds the trend settings of an exponential smoothing model. The gamma and smoothed value setters
 * take text and parse it with TimeSeriesModel.getDouble, so empty or non-numeric input leaves
 * those fields null. The trend text defaults to an empty string rather than null.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Trend_ExpoSmooth {
	private String trend = "";
	private Double gamma;
	private Double smoothedValue;

	public String getTrend() {
		return trend;
	}
	public void setTrend(String trend) {
		this.trend = trend;
	}
	public Double getGamma() {
		return gamma;
	}
	public void setGamma(String gamma) {
		this.gamma = TimeSeriesModel.getDouble(gamma);
	}
	public Double getSmoothedValue() {
		return smoothedValue;
	}
	public void setSmoothedValue(String smoothedValue) {
		this.smoothedValue = TimeSeriesModel.getDouble(smoothedValue);
	}
}
