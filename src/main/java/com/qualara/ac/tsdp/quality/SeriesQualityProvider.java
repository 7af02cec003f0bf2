package com.qualara.ac.tsdp.quality;

import com.qualara.ac.actimeseries.meta.SeriesID;

/**
 * Checks the quality of one series at a time: computeQuality is called with the values of a
 * series, then the getters and accept report on that series.
 */
public interface SeriesQualityProvider {

	/** Computes the quality of a series. */
	void computeQuality(SeriesID id, double[] seriesData);

	/** @return the quality score of the last series */
	double getQualityScore();

	/** @return true if the last series is good enough to be kept */
	boolean accept();

	/** @return the fraction of missing values in the last series */
	double getMissPercentage();

	/** @return the number of missing values in the last series */
	double getMissCount();
}
