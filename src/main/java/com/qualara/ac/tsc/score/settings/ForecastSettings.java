package com.qualara.ac.tsc.score.settings;

/**
 * Whether and how far ahead series are forecast, with intervals or not.
 */
public class ForecastSettings extends ScoreCommonSettings {
	private boolean forecast = false;
	private int forecastSpan = 3;
	private boolean forecastInterval = false;
	private boolean outputOthers = false;

	public boolean isForecast() {
		return forecast;
	}

	public void setForecast(boolean forecast) {
		this.forecast = forecast;
	}

	public int getForecastSpan() {
		return forecastSpan;
	}

	public void setForecastSpan(int forecastSpan) {
		this.forecastSpan = forecastSpan;
	}

	public boolean isForecastInterval() {
		return forecastInterval;
	}

	public void setForecastInterval(boolean forecastInterval) {
		this.forecastInterval = forecastInterval;
	}

	/**
	 * Whether the noise, the variance and the transfer functions of forecasts are output too.
	 */
	public boolean isOutputOthers() {
		return outputOthers;
	}

	public void setOutputOthers(boolean outputOthers) {
		this.outputOthers = outputOthers;
	}

	/**
	 * Whether anything past the series' end is output.
	 */
	public boolean isForecastRequired() {
		return forecast || forecastInterval;
	}
}
