package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;

import java.util.List;

/**
 * A class for time settings
 */
public class TimeSettings {
	/** Copyright information */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/** the start and end time points for standard time series:
	 * the type could be used for epoch time */
	protected Long stdStartTime;
	/**
	 * The start and end times are boxed, so either can be null when unset. Unboxing an unset value
	 * throws a NullPointerException.
	 */
	protected Long stdEndTime;
	
	/** the start and end time points for non-standard time series:
	 * the index of non-std time series */
	protected List<Integer> nonStdStartTime;
	/**
	 * The non-standard start and end lists are set separately, and nothing here keeps them the
	 * same length.
	 */
	protected List<Integer> nonStdEndTime;
	
	/** is standard time series */
	protected boolean isStdTime = false;
	
	/**
	 * the furthest time point for standard time series for advanced rolling forecast
	 */
	protected Long stdFurthestTime;

	/**
	 * the furthest time point for non-standard time series for advanced rolling forecast
	 */
	protected List<Integer> nonStdFurthestTime;
	
	/**
	 * The date time convertor
	 */
	protected DateTimeConvertor dateTimeConvertor;
	
	
	public Long getStdStartTime() {
		return stdStartTime;
	}

	public void setStdStartTime(Long stdStartTime) {
		this.stdStartTime = stdStartTime;
	}

	public Long getStdEndTime() {
		return stdEndTime;
	}

	public void setStdEndTime(Long stdEndTime) {
		this.stdEndTime = stdEndTime;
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

	/**
	 * Defaults to false until setStdTime is called.
	 */
	public boolean isStdTime() {
		return isStdTime;
	}

	public void setStdTime(boolean isStdTime) {
		this.isStdTime = isStdTime;
	}

	/**
	 * Like the start and end times, this may return null when it was never set.
	 */
	public Long getStdFurthestTime() {
		return stdFurthestTime;
	}

	public void setStdFurthestTime(Long stdFurthestTime) {
		this.stdFurthestTime = stdFurthestTime;
	}

	public List<Integer> getNonStdFurthestTime() {
		return nonStdFurthestTime;
	}

	public void setNonStdFurthestTime(List<Integer> nonStdFurthestTime) {
		// The list is kept by reference, so later changes by the caller are seen through this
		// object.
		this.nonStdFurthestTime = nonStdFurthestTime;
	}

	/**
	 * Get the date time convertor
	 * @return	The date time convertor
	 */
	public DateTimeConvertor getDateTimeConvertor() {
		return dateTimeConvertor;
	}

	/**
	 * Set the date time convertor
	 * @param dateTimeConvertor	The date time convertor
	 */
	public void setDateTimeConvertor(DateTimeConvertor dateTimeConvertor) {
		this.dateTimeConvertor = dateTimeConvertor;
	}
}
