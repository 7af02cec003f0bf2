package com.qualara.ac.stemdp.stemdp.base;

/**
 * The jobs of a STEM data preparation run: the time range (and geo keys) of the data, the ranges
 * of the input fields, the layout centroids, the regular data, the join of two outputs, and the
 * count or KDE intensity of point occurrences.
 */
public enum MapReduceJob {
	UNKNOWN,
	COMPUTE_TIME_FIELD_RANGE,
	COMPUTE_RANGE,
	PARSE_REGULAR,
	FIND_CENTROID,
	INNER_JOIN,
	COMPUTE_KDE,
	COMPUTE_COUNT;

	/**
	 * @return the job of that name, UNKNOWN when there is none
	 */
	public static MapReduceJob fromString(String value) {
		for (MapReduceJob job : values()) {
			if (job.name().equals(value)) {
				return job;
			}
		}
		return UNKNOWN;
	}
}
