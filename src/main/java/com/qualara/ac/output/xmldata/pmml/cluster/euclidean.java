package com.qualara.ac.output.xmldata.pmml.cluster;

/**
 * class euclidean <br/>
 * <p>
 * Marker element for the Euclidean distance measure.
 */
public class euclidean {
	/**
	 * Has no state, so only its presence on ComparisonMeasure carries meaning.
	 */
	public euclidean() {
		// no attribute for now
	}
}
