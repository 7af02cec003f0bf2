package com.qualara.ac.srf.settings;

public class SRFParamNames {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	/**
	 * Name of the job type parameter.
	 */
	public static final String MR_JOB_TYPE = "jobType";
}
