/*
 * Runs a hypothesis test for each chosen model effect on shared data held in a METDataImpl and
 * gathers the results in a ModelTestStats. setDataImp must be called first, because it binds the
 * data and starts a fresh stats object. testModelEffect builds a contrast L matrix per effect
 * through computeEffectContrast, widens it for nominal or ordinal targets, reduces it to full rank
 * and passes it to the model tests. enterEffect sweeps one effect's parameter columns in a working
 * SSCP matrix.
 */
package com.qualara.ac.acregres.modeltests;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.TestType;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements for model effects testing.
 */
@FromCppClass("MCMATH_NAMESPACE::MCModelEffectTest")
class BaseModelEffectTest {

	protected ModelTestStats modelTestStats = null;
	protected METDataImpl dataImpl = null;
	/**
	 * While null, every model effect is tested. The first testModelEffect call fills it, and later
	 * calls reuse that list.
	 */
	private ArrayList<Integer> indexOfModelEffect = null;// model effect
															// indexes which
															// are tested.

													
	void setDataImp(METDataImpl impl) {
		this.dataImpl = impl;
		this.modelTestStats = new ModelTestStats();
	}

	/**
	 * Tests each selected model effect and collects the test statistics.
	 * If no effect indexes were set, all model effects are tested.
	 */
	boolean testModelEffect() {
		boolean result = true;
		if (this.dataImpl != null && this.modelTestStats != null) {
			// An H matrix with no columns stops testing before any effect is looked at.
			if (this.dataImpl.mHMatrix.getNCols() == 0) {
				throw new ACException(ACMessages.REGR_LMATRIX_EMPTY);
			}
			if (this.indexOfModelEffect == null) {
				if (result) {
					// Lists every effect index in order; for example, 3 model effects give [0, 1,
					// 2].
					this.indexOfModelEffect = new ArrayList<Integer>();
					for (int effectIndex = 0; effectIndex < this.dataImpl.modelEffects
							.size(); effectIndex++) {
						this.indexOfModelEffect.add(effectIndex);
					}
				}
			}
			if (result) {
				for (Integer integer : this.indexOfModelEffect) {
					int effectIndex = integer;
					List<Integer> rowIndices = new ArrayList<Integer>();
					// Clears L to zero rows with nParamL columns so that each effect starts from
					// an empty contrast, not the previous effect's rows.
					this.dataImpl.mLMatrix.setNRowsCols(0,
							this.dataImpl.nParamL);

					boolean contrastFound = this.computeEffectContrast(
							effectIndex, rowIndices);
					if (contrastFound) {
						if (this.dataImpl.modelType == DistributionType.NOMINAL) {
							int nCats = this.dataImpl.nTargetCats;
							DenseRectMatrix outExpandMatrix = new DenseRectMatrix(0,
									0);
							// Nominal targets repeat the contrast as nCats - 1 diagonal blocks;
							// for example, 4 categories give 3 blocks.
							this.dataImpl.mLMatrix.createBlockDiagonal(nCats
									- 1, outExpandMatrix);
							outExpandMatrix.copyTo(this.dataImpl.mLMatrix);
						} else if (this.dataImpl.modelType == DistributionType.ORDINAL) {
							int col = this.dataImpl.mLMatrix.getNCols();
							int row = this.dataImpl.mLMatrix.getNRows();
							// Ordinal targets widen L by nTargetCats - 2 columns; for example, 5
							// categories add 3.
							int yNExtendCol = this.dataImpl.nTargetCats - 2;
							DenseRectMatrix outExpandMatrix = new DenseRectMatrix(
									row, col + yNExtendCol);
							this.dataImpl.mLMatrix.shiftColumns(yNExtendCol,
									outExpandMatrix);
							outExpandMatrix.copyTo(this.dataImpl.mLMatrix);
						}

						DenseRectMatrix mFullRankLMat = new DenseRectMatrix();
						int[] nonRedunIndicesInt = new int[this.dataImpl.mLMatrix
								.getNRows()];
						// Keeps only rows of L that are independent within tol, so the test gets a
						// full-rank contrast.
						int nNonRed = this.dataImpl.mLMatrix.extractFullRank(
								this.dataImpl.tol, mFullRankLMat,
								nonRedunIndicesInt, true);
						List<Integer> nonRedIndices = new ArrayList<Integer>();
						for (int i = 0; i < nNonRed; i++)
							nonRedIndices.add(nonRedunIndicesInt[i]);

						this.dataImpl.modelTests.computeModelTest(
								mFullRankLMat, this.modelTestStats);
						this.modelTestStats.addRowIndices(rowIndices);

					} else {
						// With no contrast, the effect still gets an F-test entry with the current
						// L and its row indices.
						TestStats testStats = new TestStats();
						testStats.setTestType(TestType.F_TEST);
						this.modelTestStats.addTestStatsAndLMatrix(testStats,
								this.dataImpl.mLMatrix);
						this.modelTestStats.addRowIndices(rowIndices);
					}

				} // end of for loop
			}// result
		} else {
			result = false;
			// Reached when setDataImp was never called.
			throw new IllegalArgumentException();
		}
		return result;
	}

	ModelTestStats getTestStats() {
		return this.modelTestStats;
	}

	/**
	 * The base version always reports that a contrast was found.
	 */
	boolean computeEffectContrast(int effectInd, List<Integer> rowIndices) {
		return true;
	}

	/**
	 * Does sweeping required to enter effect. Returns the number of
	 * parameters swept, or -1 if the effect index is invalid.
	 * 
	 * @param effectInd
	 * @param workSSCP
	 * @param sweptInfo
	 * @return
	 */
	protected int enterEffect(int effectInd, DenseSymMatrix workSSCP,
			CCBitSet sweptInfo) {
		int result = 0;
		int effBeg = 0;
		int nParam = 0;
		// The index must fall within firstParams; otherwise the method returns -1 without
		// sweeping.
		boolean bEffIndex = effectInd >= 0
				&& effectInd < this.dataImpl.firstParams.size();

		if (bEffIndex) {
			effBeg = this.dataImpl.firstParams.get(effectInd);
			nParam = this.dataImpl.nParams.get(effectInd);
		}

		if (bEffIndex) {
			boolean checkCond = true;
			// Sweeps columns effBeg through effBeg + nParam - 1 and counts only the sweeps that
			// succeed; for example, firstParams 4 and nParams 3 try columns 4, 5 and 6, giving a
			// result from 0 to 3.
			for (int iPar = effBeg; iPar < effBeg + nParam; iPar++) {
				if (workSSCP.sweep(iPar, this.dataImpl.tol,
						this.dataImpl.origDiag, sweptInfo, checkCond)) {
					result++;
				}

			}
		} else
			result = -1;

		return result;
	}

	/**
	 * Limits the next test run to these effect indexes.
	 */
	public void setIndexOfModelEffect(ArrayList<Integer> indexOfME) {
		this.indexOfModelEffect = indexOfME;
	}

}
