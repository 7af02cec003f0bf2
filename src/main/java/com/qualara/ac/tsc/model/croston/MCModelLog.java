package com.qualara.ac.tsc.model.croston;

/**
 * Croston's method with the demand sizes smoothed geometrically (in logs).
 */
public class MCModelLog extends MCModel {
	public MCModelLog(MCSettings settings) {
		super(settings);
	}

	@Override
	protected double Predict(double[] parmVector, double[] demanSizePredict, double[] timeIntervalPredict, int index) {
		return demanSizePredict[index] / timeIntervalPredict[index];
	}

	@Override
	public MCSettings.CrostonType GetCrostonType() {
		return MCSettings.CrostonType.log;
	}
}
