package com.qualara.ac.output.acstem.xml;

import com.qualara.ac.output.stp.xmldata.SpatialCovarianceStructure;

/**
 * The spatio-temporal regression of a model, with the covariance structure of its locations.
 */
public class SpatialTemporalRegression {
	private SpatialCovarianceStructure spatialCovarianceStructure;

	public SpatialCovarianceStructure getSpatialCovarianceStructure() {
		return spatialCovarianceStructure;
	}

	public void setSpatialCovarianceStructure(SpatialCovarianceStructure spatialCovarianceStructure) {
		this.spatialCovarianceStructure = spatialCovarianceStructure;
	}
}
