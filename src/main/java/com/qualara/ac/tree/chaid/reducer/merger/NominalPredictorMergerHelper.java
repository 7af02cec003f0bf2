package com.qualara.ac.tree.chaid.reducer.merger;

import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.List;

/**
 * Merging rules of a nominal predictor: any two categories may merge.
 */
class NominalPredictorMergerHelper extends MergerHelper {

	@Override
	List<Integer> getCategoryForMerge(int i, int numberOfCategories) {
		return range(i + 1, numberOfCategories);
	}

	@Override
	List<Integer> getCategoryForConditionMerge(int i, int numberOfCategories) {
		List<Integer> l = range(0, numberOfCategories);
		l.remove(Integer.valueOf(i));
		return l;
	}

	/**
	 * Every split into two non-empty groups; the last position is always in the second group, so
	 * each split comes once.
	 */
	@Override
	Tuple2<List<List<Integer>>, List<List<Integer>>> getSplitCategoryCombinations(int size) {
		List<List<Integer>> first = new ArrayList<List<Integer>>();
		List<List<Integer>> second = new ArrayList<List<Integer>>();
		for (int mask = 1; mask < (1 << (size - 1)); mask++) {
			List<Integer> a = new ArrayList<Integer>();
			List<Integer> b = new ArrayList<Integer>();
			for (int i = 0; i < size; i++) {
				if (i < size - 1 && (mask & (1 << i)) != 0)
					a.add(i);
				else
					b.add(i);
			}
			first.add(a);
			second.add(b);
		}
		return new Tuple2<List<List<Integer>>, List<List<Integer>>>(first, second);
	}

	/**
	 * The Stirling number of the second kind S(c, r), the ways to put c categories into r
	 * non-empty groups. The missing value category is one of the c.
	 */
	@Override
	double getNumberOfGroupings(int c, int r, boolean hasMissing) {
		double s = 0;
		for (int i = 0; i <= r; i++)
			s += ((i % 2 == 0) ? 1 : -1) * binomial(r, i) * Math.pow(r - i, c);
		double f = 1;
		for (int i = 2; i <= r; i++)
			f *= i;
		return Math.rint(s / f);
	}
}
