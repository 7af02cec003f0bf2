package com.qualara.ac.tree.chaid.reducer.merger;

import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.List;

/**
 * Which categories of a predictor may be merged, how a merged group may be split again, and the
 * Bonferroni multiplier of a merge: nominal predictors merge any categories, ordinal ones only
 * adjacent categories.
 */
abstract class MergerHelper {
	public String copyright() {
		return "Copyright Sample Vendor 2011";
	}

	/**
	 * @param i a category
	 * @param numberOfCategories number of categories
	 * @return the categories j &gt; i that category i may be merged with
	 */
	abstract List<Integer> getCategoryForMerge(int i, int numberOfCategories);

	/**
	 * @param i a category too small on its own
	 * @param numberOfCategories number of categories
	 * @return every category that category i may be merged with
	 */
	abstract List<Integer> getCategoryForConditionMerge(int i, int numberOfCategories);

	/**
	 * @param size number of categories of a merged group
	 * @return the two-way splits of positions 0..size-1: first groups and second groups
	 */
	abstract Tuple2<List<List<Integer>>, List<List<Integer>>> getSplitCategoryCombinations(int size);

	/**
	 * @param c number of categories before merging
	 * @param r number of categories after merging
	 * @param hasMissing the categories include the missing value category
	 * @return number of ways c categories can be reduced to r groups
	 */
	abstract double getNumberOfGroupings(int c, int r, boolean hasMissing);

	/**
	 * Bonferroni multiplier of reducing c categories to r: the number of possible groupings into
	 * r groups for CHAID; for exhaustive CHAID, which searches every number of groups, the number
	 * of groupings into 2 to c groups.
	 */
	double getBonferroniMultiplier(int c, int r, boolean isChaid, boolean hasMissing) {
		if (isChaid)
			return getNumberOfGroupings(c, r, hasMissing);
		double b = 0;
		for (int v = 2; v <= c; v++)
			b += getNumberOfGroupings(c, v, hasMissing);
		return b;
	}

	static double binomial(int n, int k) {
		if (k < 0 || k > n)
			return 0;
		double b = 1;
		for (int i = 1; i <= k; i++)
			b = b * (n - k + i) / i;
		return b;
	}

	static List<Integer> range(int from, int to) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = from; i < to; i++)
			l.add(i);
		return l;
	}
}
