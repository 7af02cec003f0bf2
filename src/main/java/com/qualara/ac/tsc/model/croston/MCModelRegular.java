package com.qualara.ac.tsc.model.croston;

/**
 * Croston's method: the smoothed demand size over the smoothed interval.
 */
public class MCModelRegular extends MCModel {
	public MCModelRegular(MCSettings settings) {
		super(settings);
	}

	@Override
	protected double Predict(double[] parmVector, double[] demanSizePredict, double[] timeIntervalPredict, int index) {
		return demanSizePredict[index] / timeIntervalPredict[index];
	}

	@Override
	public MCSettings.CrostonType GetCrostonType() {
		return MCSettings.CrostonType.regular;
	}
}
