/*
 * Plain holder for a scenario's time range and furthest forecast time, in one of two forms chosen
 * by stdTime: Long values for a standard time axis, or lists of integers for other axes. The Long
 * fields may stay null. The primitive long setter overloads box their argument, so callers holding
 * a primitive need no cast. The DateTimeConvertor travels with the times so that users of these
 * settings can turn them into time point indexes. Nothing here checks that start, end and furthest
 * are in order.
 */
package com.qualara.ac.tsc.analysis.parameter;

import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;

import java.util.List;

/**
 * The time range of a scenario and the furthest time it forecasts to: as times of the series'
 * time axis (standard date and time intervals), or as cyclic period values for other axes, with
 * the convertor between times and time point indexes.
 */
public class TimeSettings {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private DateTimeConvertor dateTimeConvertor;
	/**
	 * Chooses which group of fields applies: the std Long times when true, the nonStd lists when
	 * false.
	 */
	private boolean stdTime;
	private Long stdStartTime;
	private Long stdEndTime;
	private Long stdFurthestTime;
	/**
	 * Each list holds the integer values of one non-standard time; it is null until set.
	 */
	private List<Integer> nonStdStartTime;
	private List<Integer> nonStdEndTime;
	private List<Integer> nonStdFurthestTime;

	public DateTimeConvertor getDateTimeConvertor() {
		return dateTimeConvertor;
	}

	public void setDateTimeConvertor(DateTimeConvertor dateTimeConvertor) {
		this.dateTimeConvertor = dateTimeConvertor;
	}

	public boolean isStdTime() {
		return stdTime;
	}

	public void setStdTime(boolean stdTime) {
		this.stdTime = stdTime;
	}

	public Long getStdStartTime() {
		return stdStartTime;
	}

	public void setStdStartTime(Long stdStartTime) {
		this.stdStartTime = stdStartTime;
	}

	/**
	 * Overload for primitive callers; the value is autoboxed into the Long field.
	 */
	public void setStdStartTime(long stdStartTime) {
		this.stdStartTime = stdStartTime;
	}

	public Long getStdEndTime() {
		return stdEndTime;
	}

	public void setStdEndTime(Long stdEndTime) {
		this.stdEndTime = stdEndTime;
	}

	public void setStdEndTime(long stdEndTime) {
		this.stdEndTime = stdEndTime;
	}

	public Long getStdFurthestTime() {
		return stdFurthestTime;
	}

	public void setStdFurthestTime(Long stdFurthestTime) {
		this.stdFurthestTime = stdFurthestTime;
	}

	public void setStdFurthestTime(long stdFurthestTime) {
		this.stdFurthestTime = stdFurthestTime;
	}

	public List<Integer> getNonStdStartTime() {
		return nonStdStartTime;
	}

	public void setNonStdStartTime(List<Integer> nonStdStartTime) {
		this.nonStdStartTime = nonStdStartTime;
	}

	public List<Integer> getNonStdEndTime() {
		return nonStdEndTime;
	}

	public void setNonStdEndTime(List<Integer> nonStdEndTime) {
		this.nonStdEndTime = nonStdEndTime;
	}

	public List<Integer> getNonStdFurthestTime() {
		return nonStdFurthestTime;
	}

	public void setNonStdFurthestTime(List<Integer> nonStdFurthestTime) {
		this.nonStdFurthestTime = nonStdFurthestTime;
	}
}
