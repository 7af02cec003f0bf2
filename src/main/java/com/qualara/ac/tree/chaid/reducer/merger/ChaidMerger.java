package com.qualara.ac.tree.chaid.reducer.merger;

import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.reducer.merger.math.PValueCalculator;
import com.qualara.ac.tree.chaid.tree.PValue;
import com.qualara.ac.tree.chaid.tree.Predictor;

/**
 * Nonsignificant category merger of the CHAID algorithm: the most similar pair of categories is
 * merged while it does not differ at alphaMerge; with splitMergedCategories a newly merged group
 * of three or more is split again where the split is significant at alphaSplitMerge.
 */
class ChaidMerger extends AbstractMerger {

	public ChaidMerger(Settings setting, Predictor predictor, PValueCalculator pValueCalculator) {
		this.Init(setting, predictor, pValueCalculator);
	}

	@Override
	public void merge() {
		while (this.getPredictorNumberOfCatsNoMissing(mergedCatsSumStats) > 1) {
			this.mergeCategory();
			if (newMergedCatsInfoIndex == -1)
				break;
			int numberOfMergedCategories = this.newMergedCatsInfo.getNumberOfMergedCategories();
			if ((setting.isSplitMergedCategories()) && (numberOfMergedCategories > 2)
					&& (numberOfMergedCategories < 16))
				this.splitNewMergedCategories();
		}
		mergeOther();
		this.createSplitRule();
	}

	@Override
	protected boolean canMergeCategories(PValue maxPValue) {
		// The pair is merged when it does not differ: p above alphaMerge, or an effect size not
		// above the threshold.
		if (isTreeGrowingMethodPValue)
			return maxPValue.getPValue() > setting.getAlphaMerge();
		return maxPValue.getEffectSize() <= setting.getEffectSizeThreshold();
	}

	@Override
	protected boolean canSplitMergedCategories(PValue minPValue) {
		if (isTreeGrowingMethodPValue)
			return minPValue.getPValue() <= setting.getAlphaSplitMerge();
		return minPValue.getEffectSize() > setting.getEffectSizeThreshold();
	}
}
