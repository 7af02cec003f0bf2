package com.qualara.ac.cme.settings;

/**
 * The distance between cases and clusters: the log-likelihood distance of two-step clustering
 * (continuous and categorical fields) or the Euclidean distance (continuous fields).
 */
public enum DistMeasure {
	LOGLIKELIHOOD,
	EUCLIDEAN;
}
