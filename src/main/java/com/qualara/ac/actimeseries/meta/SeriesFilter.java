package com.qualara.ac.actimeseries.meta;

/**
 * Decides which series take part in an analysis.
 */
public interface SeriesFilter {

	/**
	 * @param id the series
	 * @return true if the series is kept
	 */
	boolean accept(SeriesID id);
}
