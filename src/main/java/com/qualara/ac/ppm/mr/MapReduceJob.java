package com.qualara.ac.ppm.mr;

/**
 * MapReduce job name.
 */
public enum MapReduceJob {
	MISSING_DETECTING,
	FIT_REGRESSION,
	FIT_AR_MODEL,
	ESTIMATE_COVARIANCE,
	REFIT_AR_MODEL,
	REFIT_REGRESSION,
	TRAINING_INST,
	POST_ESTIMATION,
	MODEL_TEST;
	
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
			// Matching is exact and case-sensitive on the constant name; a null value matches
			// nothing, so null is returned.
			if (job.name().equals(value)) {
				return job;
			}
		}
		return null;
	}
	
}
