package com.qualara.ac.stc.base;

/**
 * The jobs of an STC run, in the order the director runs them: prepare (locations, time range,
 * neighbors), init compute (per-location fits of the target on the time basis) and estimation
 * (the clustering itself).
 */
public enum MapReduceJob {
	UNKNOWN,
	PREPARE,
	INITCOMPUTE,
	ESTIMATION;

	/**
	 * Parse a job name.
	 * 
	 * @param value
	 *            the job's constant name
	 * @return the job, or UNKNOWN when no job has that name
	 */
	public static MapReduceJob fromString(String value) {
		for (MapReduceJob job : MapReduceJob.values()) {
			if (job.name().equals(value)) {
				return job;
			}
		}
		return UNKNOWN;
	}
}
