package com.qualara.ac.acregres.emmeans;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.IntArray;

@FromCppClass("MCMATH_NAMESPACE::MCSimpleCombination")
public class SimpleCombination {
	IntArray factorSizes = null; // a list holding the respective sizes of the sets to be recombined, which is only used for counting and the combination size(length).
	/**
	 * Keeps the given array itself, so later changes to it change the counts.
	 */
	SimpleCombination(IntArray factorSizes_) {
		factorSizes = factorSizes_;
	}
	public void setCombinationSizes(IntArray factorSizes_) {
		factorSizes = factorSizes_;
	}
	/**
	 * Multiplying the individual numbers, return the product.
	 * @return -1 if fails.
	 */
	public int getNCombinations() {
		int result = -1;
		boolean error = false;
		// An empty size list gives 1 combination.
		int combins = 1;
		for (int i = 0; i < factorSizes.size(); i++) {
			int factorSize = factorSizes.get(i);
			// Any size of zero or less makes the whole count -1.
			if (factorSize <= 0) {
				error = true;
				break;
			}
			combins *= factorSize;
		}
		if (!error) {
			result = combins;
		}
		return result;
	}
	/**
	 * @param index
	 * @param combin The output vector which is used to record the relative categories of each factors in the whole combination.
	 * @return true if success.
	 */
	boolean getCombinations(int index, IntArray combin) { // e.g. from {2,3,4}, get(5), we will know it's <0,1,1>
		boolean result = true;
		int allCombins = getNCombinations();
		if (allCombins < 0) {
			result = false;
		}
		// A count of -1 also rejects every non-negative index here.
		if (index < 0 || index >= allCombins) {
			result = false;
		}
		if (result) {
			combin.clear();
			int pos = index;
			int curPos;
			int factorSize;
			// Mixed-radix decoding, last factor fastest. With sizes {2,3,4}, index 23 gives
			// <1,2,3>.
			for (int i = factorSizes.size() - 1; i >= 0; i--) {
				factorSize = factorSizes.get(i);
				curPos = pos % factorSize;
				combin.add(0, curPos); // push_front
				pos /= factorSize;
			}
			if (combin.size() != factorSizes.size()) {
				result = false;
			}
		}
		return result;
	}
}
