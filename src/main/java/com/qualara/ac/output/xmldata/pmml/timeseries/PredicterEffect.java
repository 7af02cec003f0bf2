/*
 * Describes one predictor's effect in an ARIMA model: transformation, field name, numerator and
 * denominator factors, delay, and nonseasonal and seasonal differencing. ARIMA.getPredicterEffect
 * finds an instance by comparing its field, which starts as an empty string rather than null. The
 * numerator, denominator and numeric values stay null until set.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class PredicterEffect {
	//PredicterEffect's attr
	private String transformation = "";
	private String field = "";
	
	private Numerator numerator ;
	private Denominator denominator;
	private Double delay;
	private Double nonSeasonalDiff;
	private Double seasonalDiff;
	
	public String getTransformation() {
		return transformation;
	}
	public void setTransformation(String transformation) {
		this.transformation = transformation;
	}
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public Numerator getNumerator() {
		return numerator;
	}
	public void setNumerator(Numerator numerator) {
		this.numerator = numerator;
	}
	public Denominator getDenominator() {
		return denominator;
	}
	public void setDenominator(Denominator denominator) {
		this.denominator = denominator;
	}
	/**
	 * @return the delay
	 */
	public Double getDelay() {
		return delay;
	}
	/**
	 * @param delay the delay to set
	 */
	public void setDelay(String delay) {
		// Delay and both differencing values arrive as text and are stored through
		// TimeSeriesModel.getDouble, so their getters return Double.
		this.delay = TimeSeriesModel.getDouble(delay);
	}
	public Double getNonSeasonalDiff() {
		return nonSeasonalDiff;
	}
	public void setNonSeasonalDiff(String nonSeasonalDiff) {
		this.nonSeasonalDiff = TimeSeriesModel.getDouble(nonSeasonalDiff);
	}
	public Double getSeasonalDiff() {
		return seasonalDiff;
	}
	public void setSeasonalDiff(String seasonalDiff) {
		this.seasonalDiff = TimeSeriesModel.getDouble(seasonalDiff);
	}
	
	
}
