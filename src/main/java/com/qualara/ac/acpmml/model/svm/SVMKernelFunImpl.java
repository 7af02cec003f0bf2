/*
 * Provides the base for SVM kernel functions, with shared sparse and dense dot products and
 * evaluate methods that return 0.0 here. The sparse form merges two index/value lists, and the
 * dense form multiplies position by position.
 */
package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.Serializable;
import java.util.List;

public abstract class SVMKernelFunImpl implements SVMKernelFun, Serializable {

	public SVMKernelFunImpl() {
	}

	/**
	 * The sparse vectors are walked like a merge, so each index list must be ascending. Only
	 * indices found in both lists add to the sum. For example, indices [0,2,5] with values [1,2,3]
	 * and indices [2,3,5] with values [4,5,6] give 2*4 + 3*6 = 26.
	 */
	public double vectorDotProduct(List<Integer> vectIndex1,
			List<Double> vectValues1, List<Integer> vectIndex2,
			List<Double> vectValues2) {

		double ret = 0.0;
		int size1 = vectIndex1.size();
		int size2 = vectIndex2.size();
		// An index list and its value list of different lengths cannot be paired, so this is
		// reported as an internal error.
		if (vectValues1.size() != size1 || vectValues2.size() != size2) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		// An empty vector has no shared index, so the product is 0.0.
		if (size1 == 0 || size2 == 0) {
			return ret;
		}

		int index1 = 0;
		int index2 = 0;
		do {

			// When the indices match, both positions advance. Otherwise only the side with the
			// smaller index moves, and the loop ends once either list runs out.
			if (vectIndex1.get(index1).equals(vectIndex2.get(index2))) {
				ret += vectValues1.get(index1) * vectValues2.get(index2);
				index1++;
				index2++;
				if (index1 >= size1 || index2 >= size2)
					break;
			} else if (vectIndex1.get(index1) < vectIndex2.get(index2)) {
				index1++;
				if (index1 >= size1)
					break;
			} else {
				index2++;
				if (index2 >= size2)
					break;
			}
		} while (true);
		return ret;
	}

	public double vectorDotProduct(List<Double> vectValues1,
			List<Double> vectValues2) {
		double ret = 0.0;
		// The dense vectors must have the same length, and position i of one is multiplied with
		// position i of the other.
		if (vectValues1.size() != vectValues2.size()) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		for (int i = 0; i < vectValues1.size(); i++) {
			ret += vectValues1.get(i) * vectValues2.get(i);
		}
		return ret;
	}

	/**
	 * The base implementation returns 0.0, so the kernel object SVMModel uses must provide a real
	 * evaluate.
	 */
	public double evaluate(List<Integer> vectIndex1, List<Double> vectValues1,
			List<Integer> vectIndex2, List<Double> vectValues2) {
		return 0.0;
	}
	public double evaluate(List<Double> vectValues1,
			List<Double> vectValues2) {
		return 0.0;
	}
	
}
