/*
 * Carries the valid weight, total weight and variance of one variable, and derives the share of
 * the weight that is not valid.
 */
package com.qualara.ac.sdp.stat.uni;

public class DataQualityResults {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	public DataQualityResults(double validWeight
			, double totalWeight
			, double variance) {
		this.validWeight = validWeight;
		this.totalWeight = totalWeight;
		this.variance = variance;
	}

	public double getValidWeight() {
		return validWeight;
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	public double getVariance() {
		return variance;
	}

	/**
	 * For example, a total of 8 with 6 valid gives 0.25.
	 */
	public double getInvalidPairsPert() {
		if (totalWeight > 0) {
			return (totalWeight - validWeight) / totalWeight;
		} else {
			// With no positive total weight, the whole variable counts as invalid.
			return 1.0d;
		}
	}

	// members
	protected double validWeight;
	protected double totalWeight;
	protected double variance;
}
