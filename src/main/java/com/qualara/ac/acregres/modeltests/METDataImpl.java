package com.qualara.ac.acregres.modeltests;

import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.util.List;

/**
 * The data the model effect tests share: the model (effects and where their parameters start),
 * the estimates, the matrices the hypotheses are built from and the Wald tests.
 * <p>
 * The hypotheses come from the generalized inverse G of X'X the model was fitted with: a
 * parameter is non-redundant where G has a non-zero diagonal. H = G*X'X, the general estimable
 * function, then has a unit row for every non-redundant parameter and zero rows for the redundant
 * ones, and the cross-product matrix X'X of the non-redundant parameters is the inverse of their
 * block of G (the Type I hypotheses sweep it effect by effect).
 */
class METDataImpl {

	RegSettings settings = null;
	List<ModelEffect> modelEffects = null;
	List<Double> paramEstim = null;
	List<Integer> firstParams = null;
	List<Integer> nParams = null;
	DistributionType modelType = DistributionType.NORMAL;
	int nTargetCats = 2;
	double df = -1.0;
	boolean intercept = true;
	double tol = 1.0E-12;

	/** Number of parameters of one block of the linear predictor: the columns of L. */
	int nParamL = 0;
	/** The general estimable function, nParamL x nParamL. */
	DenseRectMatrix mHMatrix = null;
	/** The hypothesis matrix of the current test. */
	DenseRectMatrix mLMatrix = new DenseRectMatrix();
	DenseRectMatrix originalLMatrix = null;
	DenseRectMatrix typeIScaleMatrix = null;
	DenseRectMatrix invTypeIScaleMatrix = null;
	int[] vBeginEffectParams = null;
	int[] vNEffectParams = null;
	/** X'X of the non-redundant parameters; Type I tests sweep it in place. */
	DenseSymMatrix mSSCPMatrix = null;
	double[] origDiag = null;
	/** Parameters swept so far in mSSCPMatrix by the Type I tests. */
	CCBitSet sweptInfo = null;
	/** The non-redundant parameters: the non-zero rows of H. */
	CCBitSet sweptGEFInfo = null;
	ModelTests modelTests = null;
	double[] centeringVals = null;
	double[] scalingVals = null;

	METDataImpl(RegSettings settings, List<ModelEffect> effects, List<Double> paramEstim, List<Integer> firstParams,
			List<Integer> nParams, DistributionType mType, int nTargetCats, double df) {
		this.settings = settings;
		this.modelEffects = effects;
		this.paramEstim = paramEstim;
		this.firstParams = firstParams;
		this.nParams = nParams;
		this.modelType = mType;
		this.nTargetCats = nTargetCats;
		this.df = df;
		if (settings != null) {
			this.intercept = settings.isIntercept();
			if (settings.getTolerance() > 0.0) {
				this.tol = settings.getTolerance();
			}
		}
		int last = firstParams.size() - 1;
		this.nParamL = last >= 0 ? firstParams.get(last) + nParams.get(last) : 0;
	}

	/**
	 * Sets up H, X'X and the Wald tests on the covariance of the estimates.
	 */
	void setModelTesting(DenseSymMatrix mPECovMatrix, DenseSymMatrix mXPrimeXInv, CCBitSet redundancy,
			CCBitSet redundancyXX) {
		setupForLMatrix(mXPrimeXInv != null ? mXPrimeXInv : mPECovMatrix, redundancy);
		double[] beta = new double[paramEstim.size()];
		for (int i = 0; i < beta.length; i++) {
			beta[i] = paramEstim.get(i);
		}
		modelTests = new ModelTests(beta, redundancy, mPECovMatrix, df);
		if (settings != null) {
			modelTests.setTestType(settings.getTestType());
			modelTests.setPAdjustment(settings.getPAdjustment());
			modelTests.setConfidenceLevel(settings.getConfidenceLevel());
		}
	}

	/**
	 * Sets up H and X'X from the generalized inverse of X'X.
	 */
	void setupForLMatrix(DenseSymMatrix mXPrimeXInv, CCBitSet redundancy) {
		int n = nParamL;
		mHMatrix = new DenseRectMatrix(n, n);
		sweptGEFInfo = new CCBitSet(n);
		sweptInfo = new CCBitSet(n);
		mSSCPMatrix = new DenseSymMatrix(n);
		if (mXPrimeXInv == null) {
			return;
		}
		for (int i = 0; i < n && i < mXPrimeXInv.getNRows(); i++) {
			if (mXPrimeXInv.getElem(i, i) != 0.0) {
				sweptGEFInfo.set(i, true);
				mHMatrix.setElem(i, i, 1.0);
				for (int j = 0; j <= i; j++) {
					if (sweptGEFInfo.isIn(j)) {
						mSSCPMatrix.setElem(i, j, mXPrimeXInv.getElem(i, j));
					}
				}
			}
		}
		// Sweeping every non-redundant pivot of G leaves -G^-1 there.
		for (int i = 0; i < n; i++) {
			if (sweptGEFInfo.isIn(i)) {
				mSSCPMatrix.sweep(i, 0.0, null, null, false);
			}
		}
		mSSCPMatrix.changeSign();
		origDiag = mSSCPMatrix.getDiagonal();
	}

	void setScaleValues(double[] centeringVals, double[] scalingVals) {
		this.centeringVals = centeringVals;
		this.scalingVals = scalingVals;
	}
}
