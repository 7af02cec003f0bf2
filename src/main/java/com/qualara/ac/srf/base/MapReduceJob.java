package com.qualara.ac.srf.base;

/**
 * The jobs of a random forest build: descriptives (PREPARE), the look at the job capacities
 * (GETENV), and growing the trees either data-parallel, one level per round (TREEGROW), or
 * task-parallel, whole trees in memory (SMARTTREEGROW).
 */
public enum MapReduceJob {
	PREPARE, GETENV, TREEGROW, SMARTTREEGROW, UNKNOWN;

	/**
	 * @return the job with this exact name, UNKNOWN for any other text
	 */
	public static MapReduceJob fromString(String name) {
		for (MapReduceJob job : values()) {
			if (job.name().equals(name)) {
				return job;
			}
		}
		return UNKNOWN;
	}
}
