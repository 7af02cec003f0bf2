package com.qualara.ac.generalizedlinear.model;

import com.qualara.ac.acregres.DependentType;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.generalizedlinear.settings.GLESettings;

/**
 * Reads what a generalized linear model takes from an encoded record besides its design row:
 * the frequency and regression weights, the offset, the number of trials and the response (the
 * proportion of events for an events/trials binomial target), and the linear predictor at the
 * parameter estimates.
 */
public class YAdapter {

	private final GLESettings settings;
	private final double[] estParams;
	private final int freqIndex;
	private final int regrIndex;
	private final int offsetIndex;
	private final int trialsIndex;
	private final int dependent;

	/**
	 * @param settings the settings
	 * @param designMatrix the design matrix whose rows the parameters multiply
	 * @param estParams the parameter estimates (the regression parameters come first)
	 */
	public YAdapter(GLESettings settings, DesignMatrix designMatrix, double[] estParams) {
		this.settings = settings;
		this.estParams = estParams;
		this.freqIndex = settings.getFrequencyWeightVar();
		this.regrIndex = settings.getRegrWeightVar();
		this.offsetIndex = settings.getOffsetField();
		this.trialsIndex = settings.getDependentType() == DependentType.EVENTS_TRIALS ? settings.getTrialsField() : -1;
		this.dependent = settings.getDependent();
	}

	/**
	 * @return the frequency weight of the record, 1 without a frequency weight field
	 */
	public double getFrequencyWeight(double[] record) {
		return freqIndex >= 0 ? record[freqIndex] : 1.0;
	}

	/**
	 * @return the regression weight of the record, 1 without a regression weight field
	 */
	public double getRegressionWeight(double[] record) {
		return regrIndex >= 0 ? record[regrIndex] : 1.0;
	}

	/**
	 * @return the offset of the record, 0 without an offset field
	 */
	public double getOffset(double[] record) {
		return offsetIndex >= 0 ? record[offsetIndex] : 0.0;
	}

	/**
	 * @return the number of trials of an events/trials record, else 1
	 */
	public double getTrials(double[] record) {
		return trialsIndex >= 0 ? record[trialsIndex] : 1.0;
	}

	/**
	 * @return the response: the target value, or the proportion of events for events/trials
	 */
	public double getResponse(double[] record) {
		return trialsIndex >= 0 ? record[dependent] / record[trialsIndex] : record[dependent];
	}

	/**
	 * @return the offset plus the design row (n non-zero values vals at inds) times the
	 *         parameters
	 */
	public double getLinearPredictor(double[] record, int[] inds, double[] vals, int n) {
		return getLinearPredictor(record, inds, vals, n, estParams);
	}

	/**
	 * @return the offset plus the design row times the given parameters
	 */
	public double getLinearPredictor(double[] record, int[] inds, double[] vals, int n, double[] params) {
		double eta = getOffset(record);
		for (int i = 0; i < n; i++) {
			if (inds[i] >= 0) {
				eta += vals[i] * params[inds[i]];
			}
		}
		return eta;
	}
}
