/*
 * Builds the category merger for one predictor: it creates a p-value calculator from the settings
 * and returns the exhaustive CHAID merger when the settings ask for it, otherwise the standard
 * CHAID merger.
 */
package com.qualara.ac.tree.chaid.reducer.merger;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.reducer.merger.math.PValueCalculator;
import com.qualara.ac.tree.chaid.tree.Predictor;

/**
 * Creates the merger of the merging method in the settings: CHAID or exhaustive CHAID.
 */
public class NonsignificantCategoryMergerFactory {
	public String copyright() {
		return "Copyright Sample Vendor 2011";
	}

	public static NonsignificantCategoryMerger createMerger(Settings setting, VarList varList,
			Predictor predictor) {
		// Each call creates its own calculator, built on the same settings.
		PValueCalculator pValueCalculator = new PValueCalculator(setting);
		if (setting.isExhaustiveCHAID()) {
			return new ExhaustiveChaidMerger(setting, predictor, pValueCalculator);
		}
		return new ChaidMerger(setting, predictor, pValueCalculator);
	}
}
