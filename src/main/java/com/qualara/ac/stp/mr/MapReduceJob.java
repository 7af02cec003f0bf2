package com.qualara.ac.stp.mr;

/**
 * MapReduce jobs of the STP build, in the order the director runs them.
 */
public enum MapReduceJob {
	MISSING_VALUE_DETECTING,
	FIT_REGRESSION_MODEL,
	FIT_AR_MODEL,
	FIT_MODEL_CHECK_GOODNESS,
	REFIT_AR_MODEL,
	REFIT_REGRESSION_MODEL,
	MODEL_TEST,
	TRAINING_INST,
	POST_ESTIMATION;

	/**
	 * Parse MapReduce job name from string.
	 * 
	 * @param value
	 * 			name of the job.
	 * @return
	 * 			specific MapReduce job name, or null if none matches.
	 */
	public static MapReduceJob fromString(String value) {
		for (MapReduceJob job : MapReduceJob.values()) {
			if (job.name().equals(value)) {
				return job;
			}
		}
		return null;
	}
}
