package com.qualara.ac.tree.chaid.reducer.merger;

import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.List;

/**
 * Merging rules of an ordinal predictor: only adjacent categories merge, and a merged group
 * splits into a lower and an upper part.
 */
class OrdinalPredictorMergerHelper extends MergerHelper {

	@Override
	List<Integer> getCategoryForMerge(int i, int numberOfCategories) {
		return range(i + 1, Math.min(i + 2, numberOfCategories));
	}

	@Override
	List<Integer> getCategoryForConditionMerge(int i, int numberOfCategories) {
		List<Integer> l = new ArrayList<Integer>();
		if (i > 0)
			l.add(i - 1);
		if (i + 1 < numberOfCategories)
			l.add(i + 1);
		return l;
	}

	/** (0 | 1..size-1), (0,1 | 2..size-1), ..., (0..size-2 | size-1) */
	@Override
	Tuple2<List<List<Integer>>, List<List<Integer>>> getSplitCategoryCombinations(int size) {
		List<List<Integer>> first = new ArrayList<List<Integer>>();
		List<List<Integer>> second = new ArrayList<List<Integer>>();
		for (int k = 1; k < size; k++) {
			first.add(range(0, k));
			second.add(range(k, size));
		}
		return new Tuple2<List<List<Integer>>, List<List<Integer>>>(first, second);
	}

	/**
	 * C(c-1, r-1) ways to cut c ordered categories into r runs; with a floating missing value
	 * category (the last of the c), which may join any run or stay alone, C(c-2, r-2) + r
	 * C(c-2, r-1).
	 */
	@Override
	double getNumberOfGroupings(int c, int r, boolean hasMissing) {
		if (hasMissing)
			return binomial(c - 2, r - 2) + r * binomial(c - 2, r - 1);
		return binomial(c - 1, r - 1);
	}
}
