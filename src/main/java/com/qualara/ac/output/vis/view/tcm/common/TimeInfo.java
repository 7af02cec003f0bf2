/*
 * Holds a time unit, a day-first date pattern and a zone name, starting from fixed defaults that
 * each setter restores when passed null.
 */
package com.qualara.ac.output.vis.view.tcm.common;

public class TimeInfo {
	private String timeUnit = null;
	private String timePattern = null;
	private String timeZone = null;

	public TimeInfo() {
		this.timeUnit = "timestamp";
		this.timePattern = "dd-MM-yyyy HH:mm:ss";
		this.timeZone = "GMT";
	}

	public String getUnit() {
		return timeUnit;
	}

	public void setUnit(String timeUnit) {
		// Null falls back to the constructor's default rather than being stored, so the getters
		// never return null.
		this.timeUnit = (timeUnit == null) ? "timestamp" : timeUnit;
	}

	public String getPattern() {
		return timePattern;
	}

	public void setPattern(String timePattern) {
		this.timePattern = (timePattern == null) ? "dd-MM-yyyy HH:mm:ss"
				: timePattern;
	}

	public String getZone() {
		return timeZone;
	}

	public void setZone(String timeZone) {
		this.timeZone = (timeZone == null) ? "GMT" : timeZone;
	}
}
