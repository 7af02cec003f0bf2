package com.qualara.ac.generalizedlinear.admm.lambdaselection;

/**
 * The penalties searched for the best one: points evenly spaced on the log scale from the
 * largest penalty down to the smallest.
 */
public class LambdaSearchPoints {

	private final double[] points;

	/**
	 * @param numOfSearchPoints the number of points (at least 1)
	 * @param minLambda the smallest penalty
	 * @param maxLambda the largest penalty
	 */
	public LambdaSearchPoints(int numOfSearchPoints, double minLambda, double maxLambda) {
		int n = Math.max(1, numOfSearchPoints);
		points = new double[n];
		double logMax = Math.log(maxLambda);
		double step = n > 1 ? (logMax - Math.log(minLambda)) / (n - 1) : 0.0;
		for (int i = 0; i < n; i++) {
			points[i] = Math.exp(logMax - i * step);
		}
	}

	public double[] getLambdaSearchPoints() {
		return points;
	}
}
