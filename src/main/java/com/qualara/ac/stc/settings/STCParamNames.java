package com.qualara.ac.stc.settings;

import com.qualara.ac.stc.base.MapReduceJob;

/**
 * Define parameter names for STC Job, including map reduce job parameter.
 */
public class STCParamNames {

	/**
	 * Return Copy right message
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Parameter names for MapReduce jobs.
	 */
	public static final String MR_JOB_TYPE = "jobType";

	/**
	 * Prepare job
	 */
	public static final String MR_JOB_PREPARE = MapReduceJob.PREPARE.name();
	/**
	 * Initialize and compute job
	 */
	public static final String MR_JOB_INITCOMP = MapReduceJob.INITCOMPUTE.name();
	/**
	 * just estimation
	 */
	public static final String MR_JOB_ESTIMATION = MapReduceJob.ESTIMATION.name();

}
