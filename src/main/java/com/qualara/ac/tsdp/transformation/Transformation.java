package com.qualara.ac.tsdp.transformation;

import com.qualara.ac.actimeseries.meta.SeriesID;

/**
 * A step that turns the values of one series into new values (imputing, aggregation,
 * distribution, manipulation).
 */
public interface Transformation {

	/**
	 * @param id the series the values belong to
	 * @param input the values of the series
	 * @return the transformed values (may be a buffer that the next call overwrites)
	 */
	double[] apply(SeriesID id, double[] input);
}
