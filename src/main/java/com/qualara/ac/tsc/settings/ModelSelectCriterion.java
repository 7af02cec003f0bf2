package com.qualara.ac.tsc.settings;

import com.qualara.ac.tsc.model.BFSharedConst;

/**
 * The statistic the expert modeler picks the model of a series by (the smaller, the better; for
 * R-squared the larger).
 */
public enum ModelSelectCriterion {
	BIC(BFSharedConst.GOFStatType.kGOFNRMBIC), AIC(BFSharedConst.GOFStatType.kGOFAIC), RMSE(
			BFSharedConst.GOFStatType.kGOFRMSE), MAPE(BFSharedConst.GOFStatType.kGOFMAPE), MAE(
			BFSharedConst.GOFStatType.kGOFMAE), RSQUARE(BFSharedConst.GOFStatType.kGOFRSQ);

	private final BFSharedConst.GOFStatType statType;

	ModelSelectCriterion(BFSharedConst.GOFStatType statType) {
		this.statType = statType;
	}

	public BFSharedConst.GOFStatType getStatType() {
		return statType;
	}

	/**
	 * The criterion of a model statistic, signed so that smaller is better.
	 */
	public double value(double stat) {
		return this == RSQUARE ? -stat : stat;
	}

	public static String[] valueBounds() {
		ModelSelectCriterion[] all = values();
		String[] result = new String[all.length];
		for (int i = 0; i < all.length; i++) {
			result[i] = all[i].toString();
		}
		return result;
	}
}
