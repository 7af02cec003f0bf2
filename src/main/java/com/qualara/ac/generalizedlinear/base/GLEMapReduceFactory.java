package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.linear.LinearRegMRResult;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;

import java.io.DataInput;

/**
 * Map reduce job factory for generalized linear procedure.
 *
 */
public class GLEMapReduceFactory {
	/** Default constructor 
	 */
	public GLEMapReduceFactory() {
		
	}
	
	/**
	 * Create mapreduce results for generalized linear models
	 * @param jobName The name of the map reduce job
	 * @param glesettings The settings
	 * @param varList The metadata
	 * @param sharedData The shared data
	 * @return The result object for the job, or null for a job without one
	 */
	public ACSerializable createMRResult(String jobName, GLESettings glesettings, VarList varList, DataInput sharedData){


		ACSerializable result = null;
		// jobName must exactly match a MapReduceJob constant name. fromString returns null
		// otherwise, and a switch on null throws NullPointerException.
		MapReduceJob mrJob = MapReduceJob.fromString(jobName);

		switch( mrJob ){
		case MODEL_PREPARATION:
			result = new ModelPreMRResult(glesettings,varList);
			break;
		case LINEAR_REGRESSION:
			result = new LinearRegMRResult( glesettings,varList, sharedData);
			break;
		// Any other job gets a null result, which callers must accept.
		default:
			break;
		}
		return result;

	}
}
