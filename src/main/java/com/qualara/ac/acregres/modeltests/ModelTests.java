package com.qualara.ac.acregres.modeltests;

import com.qualara.ac.acregres.PAdjustType;
import com.qualara.ac.acregres.TestType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;

/**
 * Wald tests of linear hypotheses L*beta = K on the estimates of a regression model and their
 * covariance matrix: the overall test of all rows of L (F or chi-square) and individual tests of
 * single rows (t or chi-square with one degree of freedom), with confidence intervals and
 * p-values adjusted for multiple comparisons. The "original" variants test contrasts C*mu of the
 * means mu = g^-1(L*beta) on the scale of the response, with the covariance from the delta method.
 */
public class ModelTests {

	/** Tolerance used when inverting L*Cov*L'. */
	private static final double TOLERANCE = 1.0E-12;

	private double[] vBeta;
	private CCBitSet redundancy;
	private DenseSymMatrix covariance;
	/** Error degrees of freedom of F and t tests; not positive means chi-square tests. */
	private double df;
	private TestType testType = TestType.F_TEST;
	private PAdjustType pAdjustment = PAdjustType.LSD;
	private LinkFunction linkFunction = null;
	private double confidenceLevel = 95.0;

	public ModelTests(double[] vBeta, CCBitSet redundancy, DenseSymMatrix covariance, double df) {
		this.vBeta = vBeta;
		this.redundancy = redundancy;
		this.covariance = covariance;
		this.df = df;
	}

	public void setTestType(TestType testType) {
		this.testType = testType;
	}

	public void setPAdjustment(PAdjustType pAdjustment) {
		this.pAdjustment = pAdjustment;
	}

	public void setLinkFunction(LinkFunction linkFunction) {
		this.linkFunction = linkFunction;
	}

	/** The confidence level in percent (95) or as a fraction (0.95). */
	public void setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	/**
	 * Tests L*beta = 0 for a full-rank L and adds the test with L to the statistics.
	 */
	public boolean computeModelTest(DenseRectMatrix lMatrix, ModelTestStats stats) {
		TestStats test = new TestStats();
		double[] est = product(lMatrix, vBeta);
		overall(est, lCovLTrans(lMatrix, lMatrix.getNCols()), test);
		stats.addTestStatsAndLMatrix(test, lMatrix);
		return true;
	}

	/** Overall test of CL*beta = 0. */
	public boolean computeOverallTest(DenseRectMatrix clMatrix, TestStats overallResult) {
		overall(product(clMatrix, vBeta), lCovLTrans(clMatrix, clMatrix.getNCols()), overallResult);
		return true;
	}

	/**
	 * Overall test of CL*beta = K and one individual test per row of CL, appended to indResults.
	 * familySize is the number of comparisons the adjustment counts; -1 means the rows of CL.
	 */
	public boolean computeOvAndIndTests(DenseRectMatrix clMatrix, double[] kValues, ArrayList<TestStats> indResults,
			TestStats overallResult, int familySize) {
		double[] est = product(clMatrix, vBeta);
		for (int i = 0; i < est.length; i++) {
			est[i] -= kValues[i];
		}
		overallAndIndividual(est, lCovLTrans(clMatrix, clMatrix.getNCols()), indResults, overallResult, familySize);
		return true;
	}

	/** Individual test of row 'row' of CL: CL_row*beta = kValue. */
	public boolean computeIndivTest(DenseRectMatrix clMatrix, int row, double kValue, int familySize,
			TestStats result, boolean needCI) {
		double[] l = clMatrix.getRow(row);
		double est = -kValue;
		for (int j = 0; j < l.length; j++) {
			est += l[j] * beta(j);
		}
		DenseRectMatrix one = new DenseRectMatrix(1, l.length);
		for (int j = 0; j < l.length; j++) {
			one.setElem(0, j, l[j]);
		}
		individual(est, lCovLTrans(one, l.length).getElem(0, 0), familySize > 0 ? familySize : 1, result, needCI);
		return true;
	}

	/** Overall test of C*mu = 0 with mu = g^-1(L*beta). */
	public boolean computeOriginalOverallTest(DenseRectMatrix lMatrix, double[] beta, DenseRectMatrix contrast,
			TestStats overallResult) {
		DenseRectMatrix jacobian = new DenseRectMatrix();
		double[] est = originalScale(lMatrix, beta, contrast, jacobian);
		overall(est, lCovLTrans(jacobian, jacobian.getNCols()), overallResult);
		return true;
	}

	/** Overall and individual tests of C*mu = 0 with mu = g^-1(L*beta). */
	public boolean computeOriginalOvAndIndTests(DenseRectMatrix lMatrix, double[] beta, DenseRectMatrix contrast,
			ArrayList<TestStats> indResults, TestStats overallResult, int familySize) {
		DenseRectMatrix jacobian = new DenseRectMatrix();
		double[] est = originalScale(lMatrix, beta, contrast, jacobian);
		overallAndIndividual(est, lCovLTrans(jacobian, jacobian.getNCols()), indResults, overallResult, familySize);
		return true;
	}

	/**
	 * C*mu and the Jacobian C*diag(dmu/deta)*L of it by beta.
	 */
	private double[] originalScale(DenseRectMatrix lMatrix, double[] beta, DenseRectMatrix contrast,
			DenseRectMatrix jacobian) {
		int nMeans = lMatrix.getNRows();
		int nPar = lMatrix.getNCols();
		double[] eta = product(lMatrix, beta);
		double[] mu = new double[nMeans];
		DenseRectMatrix dL = new DenseRectMatrix(nMeans, nPar);
		for (int i = 0; i < nMeans; i++) {
			double deriv = 1.0;
			mu[i] = eta[i];
			if (linkFunction != null) {
				mu[i] = linkFunction.getInverseValue(eta[i]);
				deriv = 1.0 / linkFunction.get1stDerivativeValue(mu[i]);
			}
			for (int j = 0; j < nPar; j++) {
				dL.setElem(i, j, deriv * lMatrix.getElem(i, j));
			}
		}
		jacobian.resize(contrast.getNRows(), nPar);
		contrast.computeMatrixProduct(dL, jacobian);
		double[] est = new double[contrast.getNRows()];
		for (int r = 0; r < est.length; r++) {
			for (int i = 0; i < nMeans; i++) {
				est[r] += contrast.getElem(r, i) * mu[i];
			}
		}
		return est;
	}

	private double beta(int j) {
		// Redundant (aliased) parameters are estimated as 0, so the redundancy bits need no look-up.
		return j < vBeta.length ? vBeta[j] : 0.0;
	}

	private double[] product(DenseRectMatrix l, double[] beta) {
		double[] out = new double[l.getNRows()];
		for (int i = 0; i < out.length; i++) {
			for (int j = 0; j < l.getNCols(); j++) {
				double b = (beta == vBeta) ? beta(j) : (j < beta.length ? beta[j] : 0.0);
				out[i] += l.getElem(i, j) * b;
			}
		}
		return out;
	}

	/** L*Cov*L' over the first nPar columns of L. */
	private DenseSymMatrix lCovLTrans(DenseRectMatrix l, int nPar) {
		int r = l.getNRows();
		int p = Math.min(nPar, covariance.getNRows());
		double[][] lc = new double[r][p];
		for (int i = 0; i < r; i++) {
			for (int k = 0; k < p; k++) {
				double s = 0.0;
				for (int j = 0; j < p; j++) {
					s += l.getElem(i, j) * covariance.getElem(j, k);
				}
				lc[i][k] = s;
			}
		}
		DenseSymMatrix v = new DenseSymMatrix(r);
		for (int i = 0; i < r; i++) {
			for (int m = 0; m <= i; m++) {
				double s = 0.0;
				for (int k = 0; k < p; k++) {
					s += lc[i][k] * l.getElem(m, k);
				}
				v.setElem(i, m, s);
			}
		}
		return v;
	}

	private boolean isChiSquare() {
		return testType == TestType.CHISQUARE || testType == TestType.ADJ_CHISQUARE || !(df > 0.0);
	}

	/** The overall test of est and one individual test per row, each with its variance from v. */
	private void overallAndIndividual(double[] est, DenseSymMatrix v, ArrayList<TestStats> indResults,
			TestStats overallResult, int familySize) {
		overall(est, v, overallResult);
		int family = familySize > 0 ? familySize : est.length;
		for (int i = 0; i < est.length; i++) {
			TestStats ind = new TestStats();
			individual(est[i], v.getElem(i, i), family, ind, true);
			indResults.add(ind);
		}
	}

	/** Wald test of est = 0 with covariance v, of the rank of v. */
	private void overall(double[] est, DenseSymMatrix v, TestStats result) {
		int r = est.length;
		DenseSymMatrix work = new DenseSymMatrix(v);
		double[] origDiag = work.getDiagonal();
		CCBitSet swept = new CCBitSet(r);
		int rank = 0;
		for (int k = 0; k < r; k++) {
			if (work.sweep(k, TOLERANCE, origDiag, swept, true)) {
				rank++;
			}
		}
		double wald = 0.0;
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < r; j++) {
				if (swept.isIn(i) && swept.isIn(j)) {
					wald -= est[i] * work.getElem(i, j) * est[j];
				}
			}
		}
		result.setDF(rank);
		if (rank == 0) {
			return;
		}
		if (isChiSquare()) {
			result.setTestType(TestType.CHISQUARE);
			result.setWald(wald);
			result.setSig(1.0 - DistributionFunctions.cdfChi(wald, rank));
		} else {
			result.setTestType(TestType.F_TEST);
			result.setWald(wald / rank);
			result.setDF2(df);
			result.setSig(1.0 - DistributionFunctions.cdfF(wald / rank, rank, df));
		}
		result.setAdjSig(result.getSig());
	}

	/** Test of one contrast est with variance var among familySize comparisons. */
	private void individual(double est, double var, int familySize, TestStats result, boolean needCI) {
		result.setContrastEstimate(est);
		result.setDF(1);
		if (!(var > 0.0)) {
			return;
		}
		double se = Math.sqrt(var);
		double stat = est / se;
		result.setStandardError(se);
		double sig;
		if (isChiSquare()) {
			result.setTestType(TestType.CHISQUARE);
			result.setWald(stat * stat);
			sig = 1.0 - DistributionFunctions.cdfChi(stat * stat, 1);
		} else {
			result.setTestType(TestType.F_TEST);
			result.setWald(stat);
			result.setDF2(df);
			sig = 2.0 * (1.0 - DistributionFunctions.cdfT(Math.abs(stat), df));
		}
		result.setSig(sig);
		result.setAdjSig(adjust(sig, stat, familySize));
		if (needCI) {
			double alpha = 1.0 - (confidenceLevel > 1.0 ? confidenceLevel / 100.0 : confidenceLevel);
			double q = quantile(1.0 - adjustAlpha(alpha, familySize) / 2.0);
			result.setLowerConfidenceInterval(est - q * se);
			result.setUpperConfidenceInterval(est + q * se);
		}
	}

	private double quantile(double p) {
		return isChiSquare() ? DistributionFunctions.idfStdNorm(p) : DistributionFunctions.idfT(p, df);
	}

	/**
	 * The significance adjusted for familySize comparisons. Tukey's studentized range is bounded by
	 * Bonferroni here; Scheffe uses the F (or chi-square) of the k-1 contrasts among the k means of
	 * a family of k(k-1)/2 pairs.
	 */
	private double adjust(double sig, double stat, int m) {
		if (pAdjustment == null || MissingValue.isMissing(sig)) {
			return sig;
		}
		switch (pAdjustment) {
		case BONFERRONI:
		case TUKEY:
			return Math.min(1.0, sig * m);
		case SIDAK:
			return 1.0 - Math.pow(1.0 - sig, m);
		case SCHEFFE:
			int k = (int) Math.round((1.0 + Math.sqrt(1.0 + 8.0 * m)) / 2.0);
			int q = Math.max(k - 1, 1);
			double s2 = stat * stat;
			if (isChiSquare()) {
				return 1.0 - DistributionFunctions.cdfChi(s2, q);
			}
			return 1.0 - DistributionFunctions.cdfF(s2 / q, q, df);
		default:
			return sig;
		}
	}

	private double adjustAlpha(double alpha, int m) {
		if (pAdjustment == null) {
			return alpha;
		}
		switch (pAdjustment) {
		case BONFERRONI:
		case TUKEY:
		case SEQ_BONFERRONI:
			return alpha / m;
		case SIDAK:
		case SEQ_SIDAK:
			return 1.0 - Math.pow(1.0 - alpha, 1.0 / m);
		default:
			return alpha;
		}
	}
}
