package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.ppm.base.PPMLocations;
import com.qualara.ac.ppm.base.PPMTimeBlocks;
import com.qualara.ac.stp.mr.detectmissing.LocationMeanModeResults;

/**
 * Instances of this class store the information of variables 
 * that are shared with the tasks: STP's, with PPM's locations and their area sizes.
 */
public class RefitRegressionMapShareData extends com.qualara.ac.stp.mr.refitregressionmodel.RefitRegressionMapShareData {

	/**
	 * Indicates serial version of the class. 
	 */
	private static final long serialVersionUID = -7133678956357713475L;

	public RefitRegressionMapShareData() {
	}

	public RefitRegressionMapShareData(PPMLocations stLocations, LocationMeanModeResults locationMeans,
			PPMTimeBlocks timeBlocks) {
		super(stLocations, locationMeans, timeBlocks);
	}

	@Override
	protected STLocations newLocations() {
		return new PPMLocations();
	}

	@Override
	public PPMLocations getStLocations() {
		return (PPMLocations) super.getStLocations();
	}
}
