/*
 * Holds an exponential smoothing model's transformation, trend, seasonality, level and RMSE.
 * Transformation starts as an empty string and the other fields start null. setRMSE takes text and
 * stores TimeSeriesModel.getDouble's result, as ARIMA does.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class ExponentialSmoothing {
	
	private String transformation = "";
	private Trend_ExpoSmooth trendExpoSmooth;
	private Seasonality_ExpoSmooth seasonalityExpoSmooth;
	private Double RMSE;
	private Level leve;
	
	public String getTransformation() {
		return transformation;
	}
	public void setTransformation(String transformation) {
		this.transformation = transformation;
	}
	/**
	 * The accessors are named TrendExponentialSmoothing while the field is trendExpoSmooth, so
	 * callers must use the accessor name.
	 */
	public Trend_ExpoSmooth getTrendExponentialSmoothing() {
		return trendExpoSmooth;
	}
	public void setTrendExponentialSmoothing(
			Trend_ExpoSmooth trendExpoSmooth) {
		this.trendExpoSmooth = trendExpoSmooth;
	}
	public Seasonality_ExpoSmooth getSeasonalityExponentialSmoothing() {
		return seasonalityExpoSmooth;
	}
	public void setSeasonalityExponentialSmoothing(
			Seasonality_ExpoSmooth seasonalityExpoSmooth) {
		this.seasonalityExpoSmooth = seasonalityExpoSmooth;
	}

	public Double getRMSE() {
		return RMSE;
	}
	public void setRMSE(String rMSE) {
		this.RMSE = TimeSeriesModel.getDouble(rMSE);
	}

	public Level getLeve() {
		return leve;
	}
	public void setLeve(Level leve) {
		this.leve = leve;
	}
}
