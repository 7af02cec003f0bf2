/*
 * Holds alpha and smoothed value. Setters take strings converted through
 * TimeSeriesModel.getDouble, and getters return Double, null before any setter call.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

public class Level {
	private Double alpha;
	private Double smoothedValue;
	
	public Double getAlpha() {
		return alpha;
	}
	public void setAlpha(String alpha) {
		this.alpha = TimeSeriesModel.getDouble(alpha);
	}
	public Double getSmoothedValue() {
		return smoothedValue;
	}
	public void setSmoothedValue(String smoothedValue) {
		this.smoothedValue = TimeSeriesModel.getDouble(smoothedValue);
	}
	
}
