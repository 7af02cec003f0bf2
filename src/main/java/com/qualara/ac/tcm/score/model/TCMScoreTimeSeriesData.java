package com.qualara.ac.tcm.score.model;

import com.qualara.ac.actimeseries.meta.FieldID;

/**
 * time series data
 * 
 *
 */
public class TCMScoreTimeSeriesData {
	/**
	 * @return permission statemet
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * time series data name
	 */
	private FieldID name = null;
	
	/**
	 * time series data
	 */
	private double [] data = null;
	
	/**
	 * is time series data ordered from oldest to newest (time order)
	 */
	private boolean oldestToNewest = true;
	
	/**
	 * flag to indicate timeseries only contains latest time point data 
	 */
	private boolean hasOnlyLatestLagData = false;
	
	/**
	 * constructor of time series data
	 * @param name time series name
	 * @param data time series values
	 */
	public TCMScoreTimeSeriesData(FieldID name, double[] data, boolean oldestToNewest, boolean hasOnlyLatestLagData) {
		// This constructor keeps the caller's array by reference, while the three-argument one
		// copies it.
		this.name = name;
		this.data = data;
		this.oldestToNewest = oldestToNewest;
		this.hasOnlyLatestLagData = hasOnlyLatestLagData;
	}

	/**
	 * constructor of time series data
	 * @param name time series name
	 * @param data time series values
	 * @param oldestToNewest flag to indicate whether the earliest time point is at first index of the data array
	 */
	public TCMScoreTimeSeriesData(FieldID name, double[] data, boolean oldestToNewest) {
		this.name = name;
		// The array is copied, so later changes to the caller's array are not seen; a null array
		// throws NullPointerException. hasOnlyLatestLagData stays false here.
		this.data = new double[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		setOldestToNewest(oldestToNewest);
	}
	

	/**
	 * 
	 * @return field id
	 */
	public FieldID getName() {
		return name; 
	}
	
	/**
	 * get time series length
	 * @return time series length
	 */
	public int getTimeSeriesLength() { 
		// This throws NullPointerException if data was given as null to the four-argument
		// constructor or to updateData.
		return data.length; 
	}
	
	/**
	 * get time series values
	 * @return time series values
	 */
	public double[] toArray() {
		// This returns the internal array, not a copy.
		return data; 
	}
	
	/**
	 * update time series data
	 * @param updatedData time series
	 */
	public void updateData(double[] updatedData) {
		// The new array is stored by reference, and getTimeSeriesLength follows its length.
		data = updatedData;
	}
	
	
	/**
	 * @return the oldestToNewest
	 */
	public boolean isOldestToNewest() {
		return oldestToNewest;
	}

	/**
	 * @param oldestToNewest the oldestToNewest to set
	 */
	public void setOldestToNewest(boolean oldestToNewest) {
		this.oldestToNewest = oldestToNewest;
	}

	/**
	 * flag to indicate timeseries only contains latest time point data 
	 * @return the hasOnlyLatestLagData
	 */
	public boolean isHasOnlyLatestLagData() {
		return hasOnlyLatestLagData;
	}

	/**
	 * flag to indicate timeseries only contains latest time point data
	 * @param hasOnlyLatestLagData the hasOnlyLatestLagData to set
	 */
	public void setHasOnlyLatestLagData(boolean hasOnlyLatestLagData) {
		this.hasOnlyLatestLagData = hasOnlyLatestLagData;
	}
}
