package com.qualara.ac.tree.chaid.reducer.merger;

import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.reducer.merger.math.PValueCalculator;
import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;
import com.qualara.ac.tree.chaid.tree.MergedCategoryInfo;
import com.qualara.ac.tree.chaid.tree.PValue;
import com.qualara.ac.tree.chaid.tree.Predictor;
import com.qualara.ac.tree.chaid.tree.SplitRule;
import com.qualara.utilities.functional.Tuple2;

import java.util.Arrays;
import java.util.List;

/**
 * Base class of mergers responsible for nonsignificant category merging.
 * 
 */
abstract class AbstractMerger implements
		NonsignificantCategoryMerger {

	public String copyright() {
		return "Copyright Sample Vendor 2011";
	}

	protected Settings setting = null;

	protected boolean isTreeGrowingMethodPValue = true;

	protected Predictor predictor = null;

	protected SummaryStatistics mergedCatsSumStats = null;
	protected PValue pValue = new PValue();

	private PValueCalculator pValueCalculator = null;
	private MergerHelper mergerHelper = null;

	protected MergedCategoryInfo newMergedCatsInfo = null;
	protected int newMergedCatsInfoIndex = -1;

	private long minChildCaseRequirement = 0;

	/**
	 * A subclass must call this before merge(), because every working field stays null until then.
	 * Category indices in mergedCatsSumStats are positions among the nonempty categories only.
	 */
	protected void Init(Settings setting, Predictor predictor,
			PValueCalculator pValueCalculator) {
		this.setting = setting;
		this.isTreeGrowingMethodPValue = this.setting
				.isTreeGrowingMethodPValue();
		this.predictor = predictor;
		this.pValueCalculator = pValueCalculator;

		// The helper decides which category pairs may be merged and how Bonferroni multipliers are
		// computed. For ordinal predictors this is presumably adjacent pairs only.
		if (this.predictor.isOrdinal())
			mergerHelper = new OrdinalPredictorMergerHelper();
		else
			mergerHelper = new NominalPredictorMergerHelper();

		List<Integer> nonemptyCategoryIndex = predictor
				.getNonemptyCategoryIndex();
		mergedCatsSumStats = predictor.getSummaryStatistics().newInstance(
				nonemptyCategoryIndex);
		this.minChildCaseRequirement = predictor.getMinChildCaseRequirement();
	}

	protected void createSplitRule() {
		SplitRule splitRule = new SplitRule(mergedCatsSumStats, pValue);
		predictor.setSplitRule(splitRule);
	}

	protected PValue mergeCategory() {
		// --------------------------------------------------------------------------------
		// Merge categories for the input predictor based on log linear models
		// or multinomial distribution models
		// to find the most similar (or least different) group of categories
		// --------------------------------------------------------------------------------
		int numberOfCategories = getPredictorNumberOfCatsNoMissing(mergedCatsSumStats);

		// The pair with the largest PValue under PValue.compare wins. Because the comparison is
		// strict, ties keep the first pair found. With fewer than two categories nothing is
		// evaluated and catI and catJ stay -1.
		PValue maxPValue = PValue.makeMinPValue();
		int catI = -1;
		int catJ = -1;

		boolean stop = false;
		for (int i = 0; !stop && i < numberOfCategories - 1; i++) {
			List<Integer> catJs = mergerHelper.getCategoryForMerge(i,
					numberOfCategories);
			for (Integer integer : catJs) {
				int j = integer;
				PValue pv = pValueCalculator.calculate(Arrays.asList(i, j),
						mergedCatsSumStats, isTreeGrowingMethodPValue);
				if (PValue.compare(pv, maxPValue, isTreeGrowingMethodPValue) > 0) {
					maxPValue = pv;
					catI = i;
					catJ = j;
				}
			}
		}

		if (this.canMergeCategories(maxPValue)) {
			// Swap catI and catJ such that catI smaller index than catJ
			if (catI > catJ) {
				int t = catI;
				catI = catJ;
				catJ = t;
			}

			// Merge catI and catJ
			mergedCatsSumStats.mergePredictorCategories(catI, catJ);

			// Get the latest merged category info
			newMergedCatsInfoIndex = catI;
			newMergedCatsInfo = mergedCatsSumStats.getPredictorCategoryInfo()
					.get(newMergedCatsInfoIndex);
		} else {
			// No need to merge categories
			newMergedCatsInfoIndex = -1;
			newMergedCatsInfo = null;
		}
		return maxPValue;
	}

	protected abstract boolean canMergeCategories(PValue maxPValue);

	/**
	 * Precondition: a merge has just happened, so newMergedCatsInfo is non-null. For a
	 * four-category group the candidate partitions are (1,234), (12,34) and (123,4).
	 */
	protected void splitNewMergedCategories() {
		// --------------------------------------------------------------------------------
		// Split newly merged categories into two groups to see whether the result
		// can be improved by other partitions
		// --------------------------------------------------------------------------------
		List<Integer> newMergedCategoryIndex = newMergedCatsInfo
				.getMergedCategoryIndex();

		// get partition(catA1, catA2) recursively
		// e.g. 1234
		// (1, 234), (12, 34), (123, 4)
		Tuple2<List<List<Integer>>, List<List<Integer>>> ret = mergerHelper
				.getSplitCategoryCombinations(newMergedCategoryIndex.size());
		List<List<Integer>> catA1 = ret._1();
		List<List<Integer>> catA2 = ret._2();
		int numberOfCombins = catA1.size();
		for (int i = 0; i < numberOfCombins; i++) {
			List<Integer> c1 = catA1.get(i);
			List<Integer> c2 = catA2.get(i);
			// Swap
			if (c1.get(0) > c2.get(0)) {
				catA1.set(i, c2);
				catA2.set(i, c1);
			}
		}

		SummaryStatistics summaryStatistics = predictor.getSummaryStatistics()
				.newInstance(newMergedCategoryIndex);
		PValue minPValue = PValue.makeMaxPValue();
		int combinationIndex = -1;

		List<Integer> category = Arrays.asList(0, 1);
		for (int i = 0; i < numberOfCombins; i++) {
			// Create a summary stats for the partitioned categories
			SummaryStatistics stats = summaryStatistics.newInstance();
			stats.mergePredictorAllCategories(Utility.createListList(
					catA1.get(i), catA2.get(i)));

			// Compute p-valued based on log linear models or multinomial
			// distribution models
			PValue pValue = pValueCalculator.calculate(category, stats,
					isTreeGrowingMethodPValue);

			// Find the partition with the minimal p-value
			if (PValue.compare(pValue, minPValue, isTreeGrowingMethodPValue) < 0) {
				// Note: minPValue will be changed if
				// catA1 -> catA2 and catA2 -> catA1
				minPValue = pValue;
				combinationIndex = i;
			}
		}

		if (this.canSplitMergedCategories(minPValue)) {
			// The combination lists hold positions within the merged group. They are combined with
			// newMergedCategoryIndex before the split.
			List<Integer> c1 = Utility.createList(newMergedCategoryIndex,
					catA1.get(combinationIndex));
			List<Integer> c2 = Utility.createList(newMergedCategoryIndex,
					catA2.get(combinationIndex));
			mergedCatsSumStats.splitMergedCategory(newMergedCatsInfoIndex,
					predictor.getSummaryStatistics(),
					Utility.createListList(c1, c2));
		}

	}

	protected abstract boolean canSplitMergedCategories(PValue maxPValue);

	protected void mergeOther() {
		// --------------------------------------------------------------------------------
		// Merge missing value category
		// --------------------------------------------------------------------------------
		pValue = this.computePValueForMergedCategories(mergedCatsSumStats, true);

		// The missing-value category is merged separately only for ordinal predictors. For nominal
		// predictors it takes part in ordinary merging.
		if (predictor.isOrdinal())
			mergeMissingCategory();

		// --------------------------------------------------------------------------------
		// Merge small category
		// --------------------------------------------------------------------------------
		mergeSmallCategory();
		// If a single category remains, the split is meaningless. It is forced to p = 1 and effect
		// size 0.
		if (this.getPredictorNumberOfCats(mergedCatsSumStats) <= 1) {
			// Only one category left: not significant
			pValue.setPValue(1);
			pValue.setEffectSize(0);
		} else {
			pValue = this.computePValueForMergedCategories(mergedCatsSumStats,
					true);
			if (setting.isBonferroniAdjustment()) {
				bonferroniAdjustment();
			}
		}
	}

	/**
	 * The loop repeatedly takes the first category whose case count is below the minimum and
	 * merges it with the partner that gives the largest PValue. It ends when every category meets
	 * the minimum, fewer than two categories remain, or no partner exists. Each merge removes one
	 * category, so the loop terminates.
	 */
	private void mergeSmallCategory() {
		// --------------------------------------------------------------------------------
		// Merge catI and catJ recursively until
		// the caseCount of each category is >= min.childCaseRequirement
		// --------------------------------------------------------------------------------
		boolean stop = false;
		while (!stop) {
			int numberOfCats = this.getPredictorNumberOfCats(mergedCatsSumStats);
			// With one category left the loop stops, even if that category is still below the
			// minimum.
			if (numberOfCats < 2)
				break;

			int catI;
			for (catI = 0; catI < numberOfCats; catI++) {
				long caseCount = mergedCatsSumStats.getCaseCount(catI);
				if (caseCount < this.minChildCaseRequirement)
					break;
			}

			if (catI < numberOfCats) {
				int catJ = -1;
				List<Integer> catJs = mergerHelper.getCategoryForConditionMerge(
						catI, numberOfCats);

				PValue maxPValue = PValue.makeMinPValue();
				for (Integer integer : catJs) {
					int j = integer;
					PValue pv = pValueCalculator.calculate(Arrays.asList(catI,
							j), mergedCatsSumStats, isTreeGrowingMethodPValue);
					if (PValue.compare(pv, maxPValue, isTreeGrowingMethodPValue) > 0) {
						maxPValue = pv;
						catJ = j;
					}
				}

				if (catJ != -1) {
					// Swap catI and catJ such that catI smaller index than
					// catJ
					if (catI > catJ) {
						int t = catI;
						catI = catJ;
						catJ = t;
					}

					// Merge catI and catJ
					mergedCatsSumStats.mergePredictorCategories(catI, catJ);
				} else
					stop = true;
			} else
				stop = true;
		}
	}

	private void mergeMissingCategory() {
		int numberOfCategoriesNoMissing = getPredictorNumberOfCatsNoMissing(mergedCatsSumStats);
		if (!predictor.hasMissingValueCategory()
				|| numberOfCategoriesNoMissing <= 0)
			return;
		// --------------------------------------------------------------------------------
		// Merge catI and catJ
		// --------------------------------------------------------------------------------
		SummaryStatistics summaryStatisticsP2 = mergedCatsSumStats.newInstance();
		PValue maxPValue = PValue.makeMinPValue();
		int catI = -1;
		// The missing-value category is always the last index (see
		// getPredictorMissingCategoryIndex).
		int catJ = getPredictorMissingCategoryIndex(mergedCatsSumStats);

		// Find the category most similar to the missing value category
		for (int i = 0; i < numberOfCategoriesNoMissing; i++) {
			PValue pv = pValueCalculator.calculate(Arrays.asList(i, catJ),
					summaryStatisticsP2, isTreeGrowingMethodPValue);
			if (PValue.compare(pv, maxPValue, isTreeGrowingMethodPValue) > 0) {
				maxPValue = pv;
				catI = i;
			}
		}

		// Merge catI and catJ to find the most similar categories
		summaryStatisticsP2.mergePredictorCategories(catI, catJ);

		// Compute p values and compare it with the original one
		PValue pv = pValueCalculator.calculate(summaryStatisticsP2, true);
		// The merge is adopted when its PValue is not worse than the current one. Ties also adopt
		// the merge.
		if (PValue.compare(pValue, pv, isTreeGrowingMethodPValue) >= 0) {
			// Category is actually merged, because
			// inserting the missing value category into the other category
			// leads to a minimal p value.
			pValue = pv;
			mergedCatsSumStats = summaryStatisticsP2;
		}
	}

	protected PValue computePValueForMergedCategories(
			SummaryStatistics mergedCatsSumStats, boolean needCalculatePValue) {
		return pValueCalculator.calculate(mergedCatsSumStats, needCalculatePValue);
	}

	private void bonferroniAdjustment() {
		int originalNumbOfCats = predictor.getNonemptyCategoryIndex().size();
		int mergedNumbOfCats = mergedCatsSumStats.getPredictorNumberOfCategories();

		// The multiplier is applied only when merging reduced the number of categories. The result
		// is capped at 1; for example, p = 0.02 with multiplier 6 gives 0.12, while p = 0.3 gives
		// 1.
		if (mergedNumbOfCats > 1) {
			double bonferroniMultiplier = 1;
			if ((originalNumbOfCats != mergedNumbOfCats)
					&& (mergedNumbOfCats != 1)) {
				bonferroniMultiplier = mergerHelper.getBonferroniMultiplier(
						originalNumbOfCats, mergedNumbOfCats,
						!setting.isExhaustiveCHAID(),
						predictor.hasMissingValueCategory());
			}
			pValue.setPValue(Math.min(1, pValue.getPValue()
					* bonferroniMultiplier));
		}
	}

	protected int getPredictorNumberOfCats(SummaryStatistics summaryStatistics) {
		return summaryStatistics.getPredictorNumberOfCategories();
	}

	protected int getPredictorNumberOfCatsNoMissing(SummaryStatistics summaryStatistics) {
		int numberOfCategories = summaryStatistics.getPredictorNumberOfCategories();
		// For ordinal predictors with a missing-value category, the last category is the missing
		// one and is not counted. For example, 5 categories including missing gives 4. Nominal
		// predictors count missing as an ordinary category.
		if (predictor.isOrdinal() && (predictor.hasMissingValueCategory()))
			--numberOfCategories;
		return numberOfCategories;
	}

	private int getPredictorMissingCategoryIndex(SummaryStatistics summaryStatistics) {
		int missingCategoryIndex = -1;
		if (predictor.isOrdinal() && (predictor.hasMissingValueCategory()))
			missingCategoryIndex = summaryStatistics.getPredictorNumberOfCategories() - 1;
		return missingCategoryIndex;
	}
}
