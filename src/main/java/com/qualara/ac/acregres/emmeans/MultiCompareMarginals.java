package com.qualara.ac.acregres.emmeans;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.acmath.util.HashKey;
import com.qualara.ac.acregres.ContrastType;
import com.qualara.ac.acregres.PAdjustType;
import com.qualara.ac.acregres.modeltests.TestStats;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.RectMatrix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Mirrors the C++ class named in the annotation; it holds the compare-factor state for one EMmeans
 * spec at a time, and several methods write into the shared Marginals object.
 */
@FromCppClass("MCMATH_NAMESPACE::MCMultiCompareMarginals")
public class MultiCompareMarginals {
	Marginals marginals;
	IntArray vTestFactors; // it's a subset of the factors. Each value is an index in vFactorCats.
	IntArray vEMTestFactors; // positions of the compare factors within the EMmeans factors.
	ArrayList<IntArray> vTestCats = new ArrayList<>();

	public MultiCompareMarginals(Marginals marginals) {
		this.marginals = marginals;
	}

	/**
	 * @return vEMTestFactors
	 */
	IntArray getEMTestFactors() {
		return vEMTestFactors;
	}
	/**
	 * @return vTestFactors
	 */
	IntArray getTestFactors() {
		return vTestFactors;
	}

	/**
	 * Find from the whole set of factors in the model (global level), and set in vFacIndices the factors that are in em-means, and not in
	 * compare factors; if the compare factors are a proper subset of em-means factors, then return compare factors (local level)
	 * in vFacIndices in the order they appear in the analysis spec, and set them in member vTestFactors.
	 * And we also save the EMmeans-indices of the compare factors in the member vEMTestFactors.
	 * @param specIndex
	 * @param vFacIndices (out) factor indices, according to which (combinations of) cells will be shown in emmeans table
	 * @param bSetTest
	 * @return true if success.
	 */
	boolean getEmmeansFactorIndices(int specIndex, IntArray vFacIndices, boolean bSetTest) {
		boolean result = true;
		vFacIndices.clear();

		IntArray testIndices = new IntArray();
		IntArray emTestIndices = new IntArray();

		// The spec gives two lists: the EMmeans factors and the compare factors. Every compare
		// factor must also be one of the EMmeans factors.
		final List<Integer> emFactors = marginals.vEmmeansSpecs.get(specIndex).getFactors();
		final List<Integer> testFactors = marginals.vEmmeansSpecs.get(specIndex).getCompareFactors();

		int iFac;
		for (iFac = 0; iFac < testFactors.size(); iFac++) {
			int pos = emFactors.indexOf(testFactors.get(iFac));
			if (pos < 0) {
				result = false; // it's impossible that a compare factor is not among the EMmeans factors.
				// Returns before vFacIndices is filled and before any member changes, so the
				// caller gets an empty vFacIndices.
				return result;
			} else {
				final int locIndex = marginals.vLocalIndices[emFactors.get(pos)]; // get the variable-index in vFactorCats.
				testIndices.add(locIndex);
				emTestIndices.add(pos);
			}
		}
		// Output order: the non-compare factors first, in EMmeans order, then the compare factors,
		// in compare-spec order. setCompleteEMCellCats relies on this layout.
		for (iFac = 0; iFac < emFactors.size(); iFac++) {
			int locIndex = marginals.vLocalIndices[emFactors.get(iFac)];
			if (!testFactors.contains(emFactors.get(iFac))) {
				vFacIndices.add(locIndex);
			}
		}
		for (int i = 0; i < testIndices.size(); i++) {
			if (testIndices.get(i) >= 0) { // index == -1 means a dummy index.
				vFacIndices.add(testIndices.get(i));
			}
		}
		// With bSetTest false, only vFacIndices is produced and the current test state is left as
		// it is.
		if (bSetTest) {
			vTestFactors = testIndices;
			vEMTestFactors = emTestIndices;
		}
		return result;
	}

	/**
	 * Main purpose: set indRes and tableFactors(cell categories)
	 * @param specIndex
	 * @param testIndex
	 * @param testPWIndex
	 * @param tableFactors (out) (factor, category) pairs of the factors that are not compare factors.
	 * @param compareCategs (out) the categories of the compare factors(or compare factor) in this pair test.
	 * @param indRes(out) EmmeansStats
	 * @return true if success.
	 */
	boolean getPairwiseEmmeansTests(int specIndex, int testIndex, int testPWIndex,
			ArrayList<IIPair> tableFactors, IntArray compareCategs, EmmeansStats indRes) {

		boolean success = true;

		if (specIndex < 0 || specIndex >= marginals.vEmmeansSpecs.size()) {
			success = false;
		}
		final EmmeansSpec spec = marginals.vEmmeansSpecs.get(specIndex);
		if (spec.getContrastType() != ContrastType.PAIRWISE) {
			success = false;
		}
		if (success) {
			success = marginals.setEmmeansData(specIndex);
		}
		if (success) {
			success = marginals.setEmmeansTest(testIndex);
		}

		if (success) {
			// Relies on vTestCats and currTestRowOfL describing the current test, as filled by
			// doAfterSetEmmeansTest.
			if (vTestCats.size() > 1) { // this test involves compare factors: compare a pair of their category combinations.
				// Adjustment uses the count of unordered pairs, k(k-1)/2. For example, 4
				// combinations give 6 comparisons.
				marginals.adjPercentile = marginals.computeAdjPercentile(spec.getPAdjust(), (vTestCats.size() - 1) * vTestCats.size() / 2);
				final IntArray compareIndices = new IntArray();
				// testPWIndex runs over ordered pairs, 0..k(k-1)-1. The first member of the pair
				// goes to compareCategs and the second to indRes.vCategories.
				computePairIndices(testPWIndex, vTestCats.size(), compareIndices);

				if (compareIndices.size() != 2) {
					success = false;
					return success;
				}

				compareCategs.clear();
				pushCompareFactors(compareIndices.get(0), compareCategs);

				tableFactors.clear();

				final ArrayList<Integer> factors = spec.getFactors();

				final int[] cellCats = marginals.vEMCellCats[marginals.currTestRowOfL]; // The local categories in the specified emmeans table,
																														// using ordinal index, starting from 0 for each factor.
				if (factors.size() != cellCats.length) {
					success = false;
					return success;
				}
				for (int i = 0; i < cellCats.length; i++) {
					if (!vEMTestFactors.contains(i)) {
						IIPair newPair = new IIPair();
						newPair.first = factors.get(i);
						newPair.second = cellCats[i];
						tableFactors.add(newPair);
					}
				}

				// success == true
				if (success) {
					// Pair indices are relative to currTestRowOfL, so they pick the two cells of
					// this test's block of L rows.
					success = getNRowsFromAMatrix(marginals.emLMatrix, compareIndices, marginals.tempLMatrix, marginals.currTestRowOfL);
				}
				if (success) {
					success = subtractPairMatrix(marginals.tempLMatrix, marginals.tempCLMatrix);
				}

				double[] kMatrix = new double[1];
				TestStats overallTestRes = new TestStats();
				ArrayList<TestStats> indResults = new ArrayList<>();
				// Original scale passes both L rows with contrast [1, -1]. Otherwise it passes the
				// single difference row.
				if (marginals.vEmmeansSpecs.get(specIndex).getScaleType() == ScaleType.ORIGINAL) {
					DenseRectMatrix pwContrastMatrix = new DenseRectMatrix(1, 2);
					pwContrastMatrix.setElem(0, 0, 1.0);
					pwContrastMatrix.setElem(0, 1, -1.0);
					marginals.modelTestsObj.computeOriginalOvAndIndTests(marginals.tempLMatrix, marginals.vBeta, pwContrastMatrix, indResults, overallTestRes, (vTestCats.size() - 1) * vTestCats.size() / 2);
				} else {
					marginals.modelTestsObj.computeOvAndIndTests(marginals.tempCLMatrix, kMatrix, indResults, overallTestRes, (vTestCats.size() - 1) * vTestCats.size() / 2);
				}

				// One contrast row, so exactly one individual result is expected.
				if (indResults.size() != 1) {
					success = false;
				}
				if (success) {
					indRes.mean = indResults.get(0).getContrastEstimate();
					indRes.stdError = indResults.get(0).getStandardError();
					indRes.df = indResults.get(0).getDF();

					final PAdjustType pAdj = marginals.vEmmeansSpecs.get(specIndex).getPAdjust();
					// For sequential methods the nominal p-value is kept. The adjustment depends
					// on the ordering of all comparisons, which one pair cannot know.
					if (pAdj == PAdjustType.SEQ_BONFERRONI || pAdj == PAdjustType.SEQ_SIDAK) { // sequential adjustment
						indRes.sig = indResults.get(0).getSig(); // always nominal significance.
					} else {
						indRes.sig = indResults.get(0).getAdjSig();
					}
					indRes.vCategories.clear();
					pushCompareFactors(compareIndices.get(1), indRes.vCategories);
					double percentile = marginals.adjPercentile;
					if (!MissingValue.isMissing(percentile) && !MissingValue.isMissing(indRes.stdError)) {
						// Symmetric interval. With mean 2.0, SE 0.5 and percentile 2.0, the
						// interval is [1.0, 3.0].
						double halfInterval = indRes.stdError * percentile;
						indRes.lowerCI = indRes.mean - halfInterval;
						indRes.upperCI = indRes.mean + halfInterval;
					}
				}
			} else if (vTestCats.size() == 1) { // no compare factors here.

				compareCategs.clear();
				for (int i = 0; i < vTestCats.get(0).size(); i++) {
					compareCategs.add(vTestCats.get(0).get(i));
				}
				indRes.reset();
				indRes.vCategories = (ArrayList<Integer>) compareCategs.toList();

				tableFactors.clear();
				final ArrayList<Integer> factors = spec.getFactors();

				final int[] cellCats = marginals.vEMCellCats[marginals.currTestRowOfL]; // The local categories in the specified emmeans table,
																														// using ordinal index, starting from 0 for each factor.
				if (factors.size() != cellCats.length) {
					success = false;
				}
				if (success) {
					for (int i = 0; i < cellCats.length; i++) {
						if (!vEMTestFactors.contains(i)) {
							IIPair newPair = new IIPair();
							newPair.first = factors.get(i);
							newPair.second = cellCats[i];
							tableFactors.add(newPair);
						}
					}

				}
			}
		}

		return success;
	}

	/**
	 * Maps a flat index to an ordered pair (first, second) with first != second. testCatsSize must
	 * be at least 2, otherwise this divides by zero. For size 3, indices 0..5 give (0,1), (0,2),
	 * (1,0), (1,2), (2,0), (2,1).
	 */
	static void computePairIndices(int testIndex, int testCatsSize, IntArray pairIndices) {
		pairIndices.clear();
		int firstIndex = testIndex / (testCatsSize - 1);
		int secondIndex = testIndex % (testCatsSize - 1);
		if (secondIndex >= firstIndex) {
			++secondIndex;
		}
		pairIndices.add(firstIndex);
		pairIndices.add(secondIndex);
	}

	/**
	 * Appends one category per compare factor, taken from combination index.
	 */
	void pushCompareFactors(int index, ArrayList<Integer> dest) { // push the compare factors of a pair comparison; index range from 0 to vTestCats.size() - 1
		for (int i = 0; i < vTestFactors.size(); i++) {
			dest.add(vTestCats.get(index).get(i));
		}
	}

	void pushCompareFactors(int index, IntArray dest) { // push the compare factors of a pair comparison; index range from 0 to vTestCats.size() - 1
		for (int i = 0; i < vTestFactors.size(); i++) {
			dest.add(vTestCats.get(index).get(i));
		}
	}
	/**
	 * @param inMatrix a multi-row vector, e.g. L matrix
	 * @param rows the rows to be selected. Note: These rows are the indices in impact of the "offset".
	 * @param offset the result's row index is basically the same as rows.get(i)'s index in inMatrix.
	 * @param outMatrix emits a matrix containing only the n rows specified by the inRows, with the column size unaffected.
	 * @return true if success.
	 */
	static boolean getNRowsFromAMatrix(RectMatrix inMatrix, IntArray rows, RectMatrix outMatrix, int offset) {
		boolean result = true;
		outMatrix.resize(rows.size(), inMatrix.getNCols());
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) + offset >= inMatrix.getNRows() || rows.get(i) + offset < 0) {
				result = false;
				break;
			}
			for (int j = 0; j < inMatrix.getNCols(); j++) {
				outMatrix.setElem(i, j, inMatrix.getElem(rows.get(i) + offset, j));
			}
		}
		return result;
	}

	/**
	 * This method is for multiple comparison.
	 * @return vTestCats.size().
	 */
	int getTestCatsSize() {
		return vTestCats.size();
	}

	/**
	 * All we do is just setting those members: vTestCats, currTestRowOfL, set vTestCats as well as currTestRowOfL.
	 * @param testIndex
	 * @return true if success.
	 */
	boolean doAfterSetEmmeansTest(int testIndex) {
		boolean result = true;

		vTestCats.clear();

		// vTestRows holds block boundaries: test t covers L rows [vTestRows[t], vTestRows[t+1]).
		// testIndex + 1 must be a valid position.
		if (marginals.vTestRows.get(testIndex + 1) - marginals.vTestRows.get(testIndex) == 1) { // the simple case: no compare-factor here
			marginals.currTestRowOfL = marginals.vTestRows.get(testIndex);
			IntArray aTestCats = new IntArray();
			for (int i = 0; i < vEMTestFactors.size(); i++) {
				aTestCats.add(marginals.vEMCellCats[marginals.currTestRowOfL][vEMTestFactors.get(i)]);
			}
			vTestCats.add(aTestCats);
			return result;
		}
		// if there are compare-factors, then enter this part.
		marginals.currTestRowOfL = marginals.vTestRows.get(testIndex);
		final int endRow = marginals.vTestRows.get(testIndex + 1);
		// One entry in vTestCats per row of the block, holding that row's compare-factor
		// categories.
		for (int iRow = marginals.currTestRowOfL; iRow < endRow; iRow++) {
			IntArray aTestCats = new IntArray();
			for (int i = 0; i < vEMTestFactors.size(); i++) {
				aTestCats.add(marginals.vEMCellCats[iRow][vEMTestFactors.get(i)]);
			}
			vTestCats.add(aTestCats);
		}
		int maxCompareSize = 1; // the count of all compare combinations, which is the row-size of the combined L matrix.
		for (int i = 0; i < vTestFactors.size(); i++) {
			if (vTestFactors.get(i) >= 0) {
				maxCompareSize *= marginals.vFactorCats.get(vTestFactors.get(i)).size();
			}
		}
		// The product is zero when a compare factor has no categories.
		if (maxCompareSize <= 0) {
			result = false;
		}
		return result;
	}

	/**
	 * We set vTestCats and nTests (number of parts to independent testing).
	 * This method is similar with doAfterSetEmmeansTest. We do not call setEmmeansData and setEmmeansTest here.
	 */
	boolean doAfterCompleteLMatrix(int specIndex) {
		boolean result = true;
		marginals.nTests = 0;

		vTestCats.clear();
		// Get count of test combinations.
		int nCats = 1;
		// Negative entries mark dummy factors and are left out of the count.
		for (int iTestFac = 0; iTestFac < vTestFactors.size(); iTestFac++) {
			if (vTestFactors.get(iTestFac) >= 0) {
				nCats *= marginals.vFactorCats.get(vTestFactors.get(iTestFac)).size();
			}
		}

		IntArray testFactorCats = new IntArray();
		for (int i = 0; i < vEMTestFactors.size(); i++) {
			testFactorCats.add(vTestFactors.get(i) >= 0 ? marginals.vFactorCats.get(vTestFactors.get(i)).size() : 1);
		}
		// Combinations are enumerated with the last compare factor varying fastest. If the count
		// is -1, vTestCats stays empty.
		SimpleCombination combin = new SimpleCombination(testFactorCats);
		int n_combinations = combin.getNCombinations();
		for (int i = 0; i < n_combinations; i++) {
			IntArray testCats = new IntArray();
			if (combin.getCombinations(i, testCats)) {
				vTestCats.add(testCats);
			}
		}

		// Each test owns nCats consecutive rows. For example, 12 cell rows with nCats 3 give 4
		// tests. With nCats <= 1, nTests stays 0.
		if (nCats > 1) {
			marginals.nTests = marginals.vEMCellCats.length / nCats;
		}

		return result;
	}

	/**
	 * Records the cell-categories of a row into vEMCellCats, with the compare factors moved to the end.
	 * @param iRow index of a row
	 * @param categories local index of the categories of all the factors.
	 * @param emFactors A list of factors.
	 */
	void setCompleteEMCellCats(int iRow, final int[] categories, IntArray emFactors) {
		// Reads emFactors laid out as non-compare factors followed by compare factors, and writes
		// the row back in spec order. For spec A,B,C with compare B, emFactors is A,C,B. The
		// positions are then filled as A, B (taken from the end), and C (shifted back by skip).
		int skip = 0;
		final int nEMFactors = emFactors.size();

		for (int iFac = 0; iFac < nEMFactors; iFac++) {
			int facIndex;
			int posInTestFactor = vEMTestFactors.indexOf(iFac);
			// iFac is the index of current factor in emFactors.
			if (posInTestFactor < 0) {
				facIndex = emFactors.get(iFac - skip);
			} else {
				// posInTestFactor is the compare factor's rank, so compare factors must sit at the
				// end in the same order as vEMTestFactors.
				int pos = nEMFactors - vEMTestFactors.size() + posInTestFactor;
				facIndex = emFactors.get(pos);
				skip++;
			}
			marginals.vEMCellCats[iRow][iFac] = categories[facIndex];
		}
	}

	/**
	 * This algorithm computes a new matrix with only one row, each element of the new row represents the
	 * subtraction between the two corresponding columns of the two rows of inMatrix.
	 * @param inMatrix
	 * @param outMatrix
	 * @return true if success.
	 */
	static boolean subtractPairMatrix(RectMatrix inMatrix, RectMatrix outMatrix) {
		boolean result = true;
		if (inMatrix == null || outMatrix == null) {
			result = false;
		}
		if (result) {
			if (inMatrix.getNRows() != 2) {
				result = false;
			}
			outMatrix.resize(1, inMatrix.getNCols());
			for (int i = 0; i < inMatrix.getNCols(); i++) {
				// Row 0 minus row 1. For example, [1, 0, 0.5] - [0, 1, 0.5] = [1, -1, 0].
				outMatrix.setElem(0, i, inMatrix.getElem(0, i) - inMatrix.getElem(1, i));
			}
		}
		return result;
	}

	/**
	 * Updates vEMCellCats for one row of the data.
	 * Note that the indices in vEMCellCats are ordinal indices in the filtered factor list, and the categories are
	 * local categories.
	 * @param iRow The Nth row. All the rows are sequently traversed by loops in outside code.
	 * @param nEMFactors number of emmeans factors
	 * @param pRowKey key holding the categories of the EMmeans factors of this row.
	 */
	void processIncompleteTestFactors(int iRow, int nEMFactors, HashKey pRowKey,
			Hashtable<HashKey, double[]> table) {
		marginals.vEMCellCats[iRow] = new int[nEMFactors];
		// Assign factor category to vEMCellCats.
		int skip = 0;
		// Same position mapping as setCompleteEMCellCats, but the categories are read from the key
		// items.
		for (int iFac = 0; iFac < nEMFactors; iFac++) {
			int posInTestFactor = vEMTestFactors.indexOf(iFac);
			int pos;
			if (posInTestFactor < 0) { // Skipping the test factors here.
				pos = iFac - skip;
			} else {
				pos = nEMFactors - vEMTestFactors.size() + posInTestFactor;
				skip++;
			}
			marginals.vEMCellCats[iRow][iFac] = pRowKey.getItemAt(pos);
		}
	}

	/**
	 * This method is used to trace the existing table factors and corresponding categories from the leading factors till here.
	 * @param specIndex
	 * @param tableFactors (Out) Get the table factors and corresponding categories from the leading factors.
	 * @return true if success.
	 */
	boolean getTableFactors(int specIndex, ArrayList<IIPair> tableFactors) {
		boolean result = true;
		if (specIndex < 0 || specIndex >= marginals.vEmmeansSpecs.size()) {
			result = false;
		}
		if (result) {
			EmmeansSpec spec = marginals.vEmmeansSpecs.get(specIndex);
			tableFactors.clear();
			final ArrayList<Integer> factors = spec.getFactors();
			final int[] cellCats = marginals.vEMCellCats[marginals.currTestRowOfL];
			for (int i = 0; i < cellCats.length; i++) {
				if (!vEMTestFactors.contains(i)) { // push this factor and its category into tableFactors.
					IIPair newPair = new IIPair();
					newPair.first = factors.get(i);
					newPair.second = cellCats[i];
					tableFactors.add(newPair);
				}
			}
		}
		return result;
	}

}
