/*
 * Pairs optional nonseasonal and seasonal factors, identical in shape to Denominator;
 * PredicterEffect holds one of each, both null until set.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

public class Numerator {
	private NonseasonFactor nonseasonFactor;
	private SeasonFactor seasonFactor;
	public NonseasonFactor getNonseasonFactor() {
		return nonseasonFactor;
	}
	public void setNonseasonFactor(NonseasonFactor nonseasonFactor) {
		this.nonseasonFactor = nonseasonFactor;
	}
	public SeasonFactor getSeasonFactor() {
		return seasonFactor;
	}
	public void setSeasonFactor(SeasonFactor seasonFactor) {
		this.seasonFactor = seasonFactor;
	}

}
