package com.qualara.ac.tsdp.descriptives;

import com.qualara.ac.actimeseries.meta.SeriesID;

/**
 * Statistics collected over the series a reducer writes; partial statistics are merged.
 */
public interface SeriesUniStats {

	/**
	 * Adds one series; values is null for a series that was skipped.
	 */
	void update(SeriesID id, double[] values, double score, double incompleteness, double nonMissCount);

	/** Merges the statistics of other series into these. */
	void merge(SeriesUniStats seriesStats);
}
