package com.qualara.ac.tree.chaid.reducer.merger;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.reducer.merger.math.PValueCalculator;
import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;
import com.qualara.ac.tree.chaid.tree.PValue;
import com.qualara.ac.tree.chaid.tree.Predictor;

/**
 * Nonsignificant category merger for performing the exhaustive CHAID algorithm.
 *
 */
class ExhaustiveChaidMerger extends AbstractMerger {

	/**
	 * This holds the PValue of the most recent mergeCategory pair. It must be set before
	 * splitNewMergedCategories, because canSplitMergedCategories compares against it.
	 */
	private PValue pValueMerge = null;

	public ExhaustiveChaidMerger(Settings setting, Predictor predictor, PValueCalculator pValueCalculator) {
		this.Init(setting, predictor, pValueCalculator);
	}

	@Override
	public void merge() {
		// --------------------------------------------------------------------------------
		// Merge categories for the input predictor based on log linear models
		// or multinomial distribution models
		// to find the most similar (or least different) group of categories
		// Compute p-values for merged categories. Then find the smallest
		// p-value.
		// Based on this smallest p-value, update predictor datasets (e.g. from
		// input 5 categories, merge is done to 2 categories).
		// --------------------------------------------------------------------------------

		int numberOfCats = this.getPredictorNumberOfCatsNoMissing(mergedCatsSumStats);

		// Does category merging as long as # categories >= 2 (otherwise no merging)
		if (numberOfCats > 1) {
			// The starting state and its PValue are the first candidates. Exhaustive merging
			// continues down to one category and keeps the best state seen along the way.
			SummaryStatistics finalSummStats = mergedCatsSumStats.newInstance();
			PValue minPValue = this.computePValueForMergedCategories(finalSummStats, isTreeGrowingMethodPValue);
			// The loop exits only when at most one non-missing category remains, because
			// canMergeCategories always allows a merge.
			do {
				numberOfCats = this.getPredictorNumberOfCatsNoMissing(mergedCatsSumStats);
				if (numberOfCats <= 1)
					break;

				// Merge similar categories
				pValueMerge = this.mergeCategory();

				// An index of -1 means no pair was evaluated even though at least two categories
				// remain.
				if (newMergedCatsInfoIndex == -1)
					throw new ACException(ACMessages.INTERNAL_ERROR);

				// Try to improve p value.
				// Split newly merged categories into X1 and X2 such that
				// find the minimum p value among various possible X1 and X2
				// choices,
				// in order to improve the originally determined merged
				// categories.
				int numberOfMergedCategories = this.newMergedCatsInfo.getNumberOfMergedCategories();
				// Splitting is tried only for merged groups of 3 to 15 categories. A two-category
				// group could only be split back into its original parts, and the upper bound
				// limits how many partitions are enumerated.
				if ((setting.isSplitMergedCategories())
						&& (numberOfMergedCategories > 2)
						&& (numberOfMergedCategories < 16))
					this.splitNewMergedCategories();

				PValue pv = this.computePValueForMergedCategories(mergedCatsSumStats, isTreeGrowingMethodPValue);
				// Because the comparison is <=, ties prefer the later, more merged state. The best
				// state is recorded from newInstance().
				if (PValue.compare(pv, minPValue, isTreeGrowingMethodPValue) <= 0) {
					finalSummStats = mergedCatsSumStats.newInstance();
					minPValue = pv;
				}
			} while (true);

			// --------------------------------------------------------------------------------
			// Collapse
			// --------------------------------------------------------------------------------
			mergedCatsSumStats = finalSummStats;
			pValue = minPValue;

		}

		// This runs even when no merging was possible, so missing-value and small-category
		// handling and the Bonferroni adjustment always apply.
		mergeOther();

		this.createSplitRule();
	}

	@Override
	protected boolean canMergeCategories(PValue maxPValue) {
		// Always merge (i.e. no constraint related to PValue)
		return true;
	}

	@Override
	protected boolean canSplitMergedCategories(PValue maxPValue) {
		// A split is accepted only when it is strictly better than the PValue of the merge it
		// would undo.
		return (PValue.compare(maxPValue, pValueMerge, isTreeGrowingMethodPValue) < 0);
	}

}
