/*
 * Forecasts demand as the smoothed size over the smoothed interval, scaled down by (1 - beta / 2).
 */
package com.qualara.ac.tsc.model.croston;

/**
 * The Syntetos-Boylan approximation: Croston's ratio times (1 - beta / 2).
 */
public class MCModelSBA extends MCModel {
	public MCModelSBA(MCSettings settings) {
		super(settings);
	}

	@Override
	protected double Predict(double[] parmVector, double[] demanSizePredict, double[] timeIntervalPredict, int index) {
		// When isAlphaEqualBeta() holds, the first parameter serves as beta; otherwise the second
		// does.
		double beta = isAlphaEqualBeta() ? parmVector[0] : parmVector[1];
		// For example, beta 0.2, size 10 and interval 2 give 0.9 × 5 = 4.5.
		return (1 - beta / 2) * (demanSizePredict[index] / timeIntervalPredict[index]);
	}

	@Override
	public MCSettings.CrostonType GetCrostonType() {
		return MCSettings.CrostonType.sba;
	}
}
