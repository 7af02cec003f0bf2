package com.qualara.ac.stp.mr.refitregressionmodel;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.stp.base.STTimeBlocks;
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
	private STLocations stLocations;
	
	/**
	 * Location means instance.
	 */
	private LocationMeanModeResults locationMeans;
	
	/**
	 * Instance to store the information of time blocks.
	 */
	private STTimeBlocks timeBlocks;

	/**
	 * Gets the copyright information.
	 * @return the string of copyright information of this class.
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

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
	public RefitRegressionMapShareData(STLocations stLocations, 
			LocationMeanModeResults locationMeans,
			STTimeBlocks timeBlocks) {
		this.stLocations = stLocations;
		this.locationMeans = locationMeans;
		this.timeBlocks = timeBlocks;
	}

	/**
	 * The locations readObject reads into.
	 */
	protected STLocations newLocations() {
		return new STLocations();
	}

	/**
	 * Gets spatial-temporal location information.
	 * 
	 * @return the spatial-temporal location information
	 */
	public STLocations getStLocations() {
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
	public STTimeBlocks getTimeBlocks() {
		return timeBlocks;
	}
	
	/**
	 * Sets the information of time blocks.
	 * 
	 * @param timeBlocks the time blocks information
	 */
	public void setTimeBlocks(STTimeBlocks timeBlocks) {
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
		stLocations = newLocations();
		stLocations.readObject(dataInput);
		locationMeans = new LocationMeanModeResults();			
		locationMeans.readObject(dataInput);
		timeBlocks = new STTimeBlocks();
		timeBlocks.readObject(dataInput);
		return this;
	}
	
}
