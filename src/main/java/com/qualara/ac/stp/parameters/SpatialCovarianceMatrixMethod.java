package com.qualara.ac.stp.parameters;

/**
 * How the spatial covariance matrix of the STP model is estimated: from a parametric variogram
 * fitted to the residual covariances, or empirically from the residuals (empirical orthogonal
 * functions).
 */
public enum SpatialCovarianceMatrixMethod {
	VARIOGRAM_BASED,
	EOF_BASED;

	/**
	 * @param value the name of a method
	 * @return the method of that name, or null if none matches
	 */
	public static SpatialCovarianceMatrixMethod fromString(String value) {
		for (SpatialCovarianceMatrixMethod method : values()) {
			if (method.name().equals(value)) {
				return method;
			}
		}
		return null;
	}
}
