package com.qualara.ac.output.xmldata.pmml.cluster;

/**
 * class squaredEuclidean <br/>
 * <p>
 * Marker element for the squared Euclidean distance measure.
 */
public class squaredEuclidean {
	/**
	 * Has no state, so only its presence on ComparisonMeasure carries meaning.
	 */
	public squaredEuclidean() {
		// no attribute for now
	}
}
