package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.ppm.base.PPMLocations;
import com.qualara.ac.ppm.base.PPMTimeBlocks;
import com.qualara.ac.stp.mr.detectmissing.LocationMeanModeResults;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Instances of this class store the information of variables 
 * that are shared with the tasks.
 */
public class RefitRegressionMapShareData implements ACSerializable {

	/**
	 * Indicates serial version of the class. 
	 */
	private static final long serialVersionUID = -7133678956357713475L;

	/**
	 * Instance to store spatial-temporal location information.
	 */
	private PPMLocations stLocations;
	
	/**
	 * Location means instance.
	 */
	private LocationMeanModeResults locationMeans;
	
	/**
	 * Instance to store the information of time blocks.
	 */
	private PPMTimeBlocks timeBlocks;

	/**
	 * Constructor.
	 */
	public RefitRegressionMapShareData() {			
	}

	/**
	 * Constructor.
	 * 
	 * @param stLocations
	 *            spatial-temporal location information.
	 * @param locationMeans
	 *            the location means instance.
	 * @param timeBlocks	
	 *            time block information.
	 */
	public RefitRegressionMapShareData(PPMLocations stLocations, 
			LocationMeanModeResults locationMeans,
			PPMTimeBlocks timeBlocks) {
		this.stLocations = stLocations;
		this.locationMeans = locationMeans;
		this.timeBlocks = timeBlocks;
	}

	/**
	 * Gets spatial-temporal location information.
	 * 
	 * @return the spatial-temporal location information
	 */
	public PPMLocations getStLocations() {
		return stLocations;
	}

	
	/**
	 * Gets location mean instance.
	 * 
	 * @return the location means instance
	 */
	public LocationMeanModeResults getLocationMeans() {
		return locationMeans;
	}

	/**
	 * Gets the information of time blocks.
	 * 
	 * @return the time blocks information
	 */
	public PPMTimeBlocks getTimeBlocks() {
		return timeBlocks;
	}
	
	/**
	 * Sets the information of time blocks.
	 * 
	 * @param timeBlocks the time blocks information
	 */
	public void setTimeBlocks(PPMTimeBlocks timeBlocks) {
		// The time blocks can be replaced after construction; the other two fields can only be set
		// through the constructor or readObject.
		this.timeBlocks = timeBlocks;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The write order, locations then means then time blocks, must match readObject.
		stLocations.writeObject(dataOutput);
		locationMeans.writeObject(dataOutput);
		timeBlocks.writeObject(dataOutput);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		// A new instance is created for each field, so nothing from a previous read carries over.
		stLocations = new PPMLocations();
		stLocations.readObject(dataInput);
		locationMeans = new LocationMeanModeResults();			
		locationMeans.readObject(dataInput);
		timeBlocks = new PPMTimeBlocks();
		timeBlocks.readObject(dataInput);
		return this;
	}
	
}
