package com.qualara.ac.svm.base;

/**
 * The jobs of a linear SVM build, in their order: counts for the starting values, the ADMM
 * estimation, and the passes over the data that evaluate the fitted model (a second one estimates
 * the residual scale of a continuous target).
 */
public enum MapReduceJob {
	COMPUTE_INITIAL_VALUE, ESTIMATION, POST_ESTIMATION_FIRST, POST_ESTIMATION_SECOND;

	/**
	 * @return the job with this exact name, COMPUTE_INITIAL_VALUE for any other text
	 */
	public static MapReduceJob fromString(String name) {
		for (MapReduceJob job : values()) {
			if (job.name().equals(name)) {
				return job;
			}
		}
		return COMPUTE_INITIAL_VALUE;
	}
}
