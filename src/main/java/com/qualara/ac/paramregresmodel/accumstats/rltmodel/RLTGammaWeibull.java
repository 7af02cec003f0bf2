/*
 * Evaluates a log-likelihood, its gradient and its packed Hessian for interval-timed records (left
 * time t1, right time t2, event status), using Weibull-type terms with a theta-controlled frailty
 * term. update stores the inputs and caches alpha, the status sum and three interval sums, and
 * every later method reads these cached values. update must therefore be called before computeLL,
 * computeGradient or computeHessian. Gradient slot 0 is the intercept, covariate slots come from
 * index, and the last two slots are tau and omiga. The Hessian uses the same layout in
 * lower-triangular packed form, where entry (r, c) with c <= r sits at r(r+1)/2 + c.
 */
package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.ac.paramregresmodel.accumstats.RLTDistFunc;
import com.qualara.ac.paramregresmodel.base.FuncCompUtil;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;

public class RLTGammaWeibull extends RLTDistFunc {

	// values of x1, which is left time moment
	private double[] t1;
	// values of x2, which is right time moment
	private double[] t2;
	private double sigma;
	private double theta;
	/**
	 * Derived in update as exp(gamma / sigma) and passed to every weibullFunctionS and
	 * weibullFuntionH call.
	 */
	private double alpha;
	private double gamma;
	// contains index of not zero element in x matrix.
	private int[] index;
	// contains all values of x matrix.
	private double[] values;
	// status vector.
	private int[] status;
	// sum of status.
	private int statusSum;
	// sum((t2^(1/s) / exp(g/s^2) - t1^(1/s) / exp(g/s^2))).
	private double diffOfTime;
	// 1 - theta * sum(ln(s(x2)/s(x1))).
	private double divOfSurFunc;
	// sum(t2^(1/s) / exp(g/s^2) * (ln(t2) - 2g/s) - t1^(1/s) / exp(g/s^2) * (ln(t1) - 2g/s))
	private double diffOfTimeParam;

	/**
	 * Stands in for a survival value of exactly zero, so that the log of t2/t1 survival ratios
	 * stays finite.
	 */
	private double tolerance;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(int[] status, CCBitSet redun, double[] t1, double[] t2,
			double sigma, double theta, double gamma, int[] index,
			double[] values, double tolerance) {
		// The arrays are kept as references, and the cached sums below are only valid for the
		// contents they had during this call.
		this.t1 = t1;
		this.t2 = t2;
		this.sigma = sigma;
		this.theta = theta;
		this.gamma = gamma;
		this.index = index;
		this.values = values;
		this.status = status;
		this.tolerance = tolerance;
		// alpha must be set before computeDivOfSurFunc, which passes it to weibullFunctionS. For
		// example, gamma = 0 gives alpha = 1 for any sigma.
		this.alpha = computeAplha(sigma, gamma);
		this.statusSum = computeStatusSum();
		this.diffOfTime = computeDiffOfTime();
		this.divOfSurFunc = computeDivOfSurFunc();
		// diffOfTime, divOfSurFunc and diffOfTimeParam are shared by most derivative methods, so
		// changing sigma, theta or gamma without calling update leaves them stale.
		this.diffOfTimeParam = computeDiffOfTimeParam();
	}

	private double computeAplha(double sigma, double gamma){
		double result = Double.NaN;
		result = Math.exp(gamma / sigma);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double computeLL() {
		double result = Double.NaN;
		// Event records contribute log h(t2). The interval term is weighted by (1/theta +
		// statusSum), and the spssdnlgam values at 1/theta + statusSum and at 1/theta are
		// subtracted from each other.
		result = sumLogFunctionHOfT2() - (1/theta + statusSum) * sumLogFunctionST2AndT1() + statusSum
				* Math.log(theta) + DistributionFunctions.spssdnlgam(1/theta + statusSum)
				- DistributionFunctions.spssdnlgam(1/theta);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void computeGradient(double[] gradient) {
		// Each step adds into the existing contents of gradient, so the caller owns
		// initialisation. The four steps touch disjoint slots when the covariate indexes avoid 0
		// and the last two positions.
		update1stDerivForIntercept(gradient);
		update1stDerivForAlpha(gradient);
		update1stDerivForTau(gradient);
		update1stDerivForOmiga(gradient);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void computeHessian(DenseSymMatrix hessian) {
		// All ten steps accumulate into packed lower-triangle cells: covariate rows and columns
		// from index, then the rows of tau (nRows-2) and omiga (nRows-1).
		update2ndDerivForAlpha(hessian);
		update2ndDerivForIntercept(hessian);
		update2ndDerivForInterceptAndAlpha(hessian);
		update2ndDerivForInterceptAndTau(hessian);
		update2ndDerivForInterceptAndOmiga(hessian);
		update2ndDerivForAlphaAndTau(hessian);
		update2ndDerivForAlphaAndOmiga(hessian);
		update2ndDerivForTau(hessian);
		update2ndDerivForTauAndOmiga(hessian);
		update2ndDerivForOmiga(hessian);
	}

	/**
	 * To compute sum(ln(h(x))).
	 */
	protected double sumLogFunctionHOfT2() {
		double result = 0;
		for (int i = 0; i < status.length; i++) {
			// Only records with a nonzero status add log h(t2), so censored records affect the
			// likelihood only through the interval term.
			if (status[i] != 0)
				result += Math.log(FuncCompUtil.weibullFuntionH(alpha, sigma,
						theta, t2[i], gamma));

		}
		return result;
	}

	/**
	 * To compute ln(1 - theta * sum(ln(s(x2)/s(x1)))).
	 */
	protected double sumLogFunctionST2AndT1() {

		double result = 0;
		for (int i = 0; i < t1.length; i++) {
			// in case of zero, the -Infinity exception will occur.
			double numerator = FuncCompUtil.weibullFunctionS(alpha, sigma,
					theta, t2[i], gamma);
			// A zero survival at t2 would make the log -Infinity, so tolerance is used instead;
			// the denominator gets the same substitution.
			numerator = numerator == 0 ? tolerance : numerator;
			// in case of zero, the Infinity exception will occur.
			double denominator = FuncCompUtil.weibullFunctionS(alpha, sigma,
					theta, t1[i], gamma);
			denominator = denominator == 0 ? tolerance : denominator;
			result += Math.log(numerator / denominator);
		}
		// The loop repeats computeDivOfSurFunc, so the result equals log(divOfSurFunc) for the
		// same inputs.
		return Math.log(1 - theta * result);
	}

	/**
	 * To compute the sum of values in status.
	 */
	protected int computeStatusSum() {
		int result = 0;
		// Status values are summed as given rather than counted, so status {1, 0, 1} gives 2.
		for (int i : status) {
			result += i;
		}
		return result;
	}

	/**
	 * To compute 1st deriv of intercept.
	 */
	protected void update1stDerivForIntercept(double[] gradient) {
		// With diffOfTime = 3, divOfSurFunc = 1.5, theta = 1, statusSum = 2 and sigma = 1, this
		// adds -2 + 3 * 2 = 4.
		gradient[0] += -1
				* statusSum
				* Math.pow(1 / sigma, 2)
				+ (1 + theta * statusSum) * Math.pow(1 / sigma, 2)
				* (diffOfTime / divOfSurFunc);
	}

	/**
	 * To compute 1st deriv of alpha.
	 */
	protected void update1stDerivForAlpha(double[] gradient) {
		// Position 0 of index and values is skipped. Each remaining covariate value scales the
		// same expression used for the intercept, with the result written at slot index[i].
		for (int i = 1; i < index.length; i++) {
			gradient[index[i]] += -1
					* Math.pow(1 / sigma, 2)
					* statusSum
					* values[i]
					+ values[i]
					* (1 + theta * statusSum)
					* Math.pow(1 / sigma, 2) * diffOfTime / divOfSurFunc;
		}
	}

	/**
	 * To compute 1st deriv of tau.
	 */
	protected void update1stDerivForTau(double[] gradient) {
		double tempSum = 0;
		for (int i = 0; i < t1.length; i++) {
			// Event records contribute -(1 + ln(t2/alpha)/sigma - gamma/sigma^2). The interval
			// part is added once after the loop, at slot length-2.
			if (status[i] != 0)
				tempSum += -1
						* (1 + 1 / sigma * Math.log(t2[i] / alpha)
								- Math.pow(1 / sigma, 2) * gamma);
		}
		gradient[gradient.length - 2] += tempSum + 1 / sigma
				* (1 + theta * statusSum) * diffOfTimeParam / divOfSurFunc;
	}

	/**
	 * To compute 1st deriv of omiga.
	 */
	protected void update1stDerivForOmiga(double[] gradient) {
		double[] tauFunc4ExpOmiga = FuncCompUtil.computeTauFunc4ExpOmiga(theta,
				1);
		double[] tauFunc4ExpOmigaAndDelta = FuncCompUtil
				.computeTauFunc4ExpOmigaAndDelta(theta, statusSum, 1);

		// Omiga uses slot length-1. The helper arrays are only combined as entry 1 divided by
		// exp(entry 0), from the call with statusSum minus the call without it.
		gradient[gradient.length - 1] += 1 / theta * Math.log(divOfSurFunc)
				+ (1 + theta * statusSum) * (1 - divOfSurFunc) / theta
				/ divOfSurFunc + statusSum
				+ (1 / Math.exp(tauFunc4ExpOmigaAndDelta[0]))
				* tauFunc4ExpOmigaAndDelta[1] - (1 / Math.exp(tauFunc4ExpOmiga[0]))
				* tauFunc4ExpOmiga[1];
	}

	/**
	 * To compute sum((t2^(1/s) / exp(g/s^2) - t1^(1/s) / exp(g/s^2))).
	 */
	protected double computeDiffOfTime() {
		double result = 0;
		for (int i = 0; i < t1.length; i++) {
			// Each record adds t2^(1/s)/exp(g/s^2) minus the same for t1. With sigma = 1 and gamma
			// = 0 this reduces to the sum of t2 - t1.
			result += Math.pow(t2[i], 1 / sigma)
					/ Math.exp(gamma * Math.pow(1 / sigma, 2)) - Math.pow(t1[i], 1 / sigma)
					/ Math.exp(gamma * Math.pow(1 / sigma, 2));
		}
		return result;
	}

	/**
	 * To compute 1 - theta * sum(ln(s(x2)/s(x1))).
	 */
	protected double computeDivOfSurFunc() {
		double result = 0;
		for (int i = 0; i < t1.length; i++) {
			// in case of zero, the -Infinity exception will occur.
			double numerator = FuncCompUtil.weibullFunctionS(alpha, sigma,
					theta, t2[i], gamma);
			numerator = numerator == 0 ? tolerance : numerator;
			// in case of zero, the Infinity exception will occur.
			double denominator = FuncCompUtil.weibullFunctionS(alpha, sigma,
					theta, t1[i], gamma);
			denominator = denominator == 0 ? tolerance : denominator;
			result += Math.log(numerator / denominator);
		}
		// The value is not logged here. Derivatives divide by it directly, and
		// update1stDerivForOmiga takes its log.
		return 1 - theta * result;

	}

	/**
	 * To compute sum(t2^(1/s) / exp(g/s^2) * (ln(t2) - 2g/s) - t1^(1/s) / exp(g/s^2) * (ln(t1) - 2g/s)),
	 * skipping the t1 term where t1 is zero.
	 */
	protected double computeDiffOfTimeParam() {
		double result = 0;
		for (int i = 0; i < t1.length; i++) {
			result += Math.pow(t2[i], 1 / sigma)
					/ Math.exp(gamma * Math.pow(1 / sigma, 2)) * (Math.log(t2[i]) - 2
							/ sigma * gamma);
			// When t1 is 0, pow gives 0 and log gives -Infinity, and their product would be NaN.
			// The t1 term is dropped so that a zero left time contributes nothing.
			if (t1[i] != 0)
				result += -1
						* Math.pow(t1[i], 1 / sigma)
						/ Math.exp(gamma * Math.pow(1 / sigma, 2))
						* (Math.log(t1[i]) - 2 / sigma * gamma);
		}
		return result;
	}

	/**
	 * To compute 2nd deriv of intercept.
	 */
	protected void update2ndDerivForIntercept(DenseSymMatrix hessian) {
		// Cell 0 is the intercept diagonal. The intercept's first derivative carries a factor of
		// 1/sigma^2, so this term has 1/sigma^4.
		hessian.getMatrix()[0] += (1 + theta * statusSum)
				* Math.pow(1 / sigma, 4)
				* (-computeDiffOfTime() / divOfSurFunc + theta
						* Math.pow(diffOfTime, 2) / Math.pow(divOfSurFunc, 2));
	}

	/**
	 * To compute 2nd deriv of intercept and alpha.
	 */
	protected void update2ndDerivForInterceptAndAlpha(DenseSymMatrix hessian) {
		double[] matrix = hessian.getMatrix();
		for (int i = 1; i < index.length; i++) {
			// index[i](index[i]+1)/2 is the start of row index[i], which is column 0 in that row,
			// the intercept. For example, index[i] = 3 gives cell 6.
			matrix[index[i] * (index[i] + 1) / 2] += values[i]
					* (1 + theta * statusSum)
					* Math.pow(1 / sigma, 4)
					* (-computeDiffOfTime()
							/ computeDivOfSurFunc() + theta
							* Math.pow(diffOfTime, 2) / Math.pow(
							divOfSurFunc, 2));
		}
	}

	/**
	 * To compute 2nd deriv of intercept and tau.
	 */
	protected void update2ndDerivForInterceptAndTau(DenseSymMatrix hessian) {
		// Row nRows-2 (tau) starts at (n-2)(n-1)/2, the column-0 cell. For n = 5 that is cell 6.
		int pos = (hessian.getNRows() - 2) * (hessian.getNRows() - 1) / 2;
		hessian.getMatrix()[pos] += 2 * (Math.pow(1 / sigma, 2)) * statusSum
				- (Math.pow(1 / sigma, 2))
				* (1 + theta * statusSum)
				* ((2 * diffOfTime + 1 / sigma * diffOfTimeParam) / divOfSurFunc - theta
						/ sigma
						* diffOfTime
						* diffOfTimeParam
						/ Math.pow(divOfSurFunc, 2));
	}

	/**
	 * To compute 2nd deriv of intercept and om.
	 */
	protected void update2ndDerivForInterceptAndOmiga(DenseSymMatrix hessian) {
		// Row nRows-1 (omiga) starts at (n-1)n/2, which is cell 10 for n = 5.
		int pos = (hessian.getNRows() - 1) * (hessian.getNRows()) / 2;
		hessian.getMatrix()[pos] += (theta * statusSum
				/ divOfSurFunc + (1 + theta * statusSum) * (1 - divOfSurFunc)
				/ Math.pow(divOfSurFunc, 2)) * Math.pow(1 / sigma, 2)
				* diffOfTime;
	}

	/**
	 * To compute 2nd deriv of alpha
	 */
	protected void update2ndDerivForAlpha(DenseSymMatrix hessian) {
		// The covariate block is one scalar weight times values[i1]*values[i2]. That weight is the
		// intercept diagonal formula with divOfSurFunc cached.
		double weight = (1 + theta * statusSum) * Math.pow(1 / sigma, 4)
				* (-1 * diffOfTime
						/ divOfSurFunc + theta * Math.pow(diffOfTime, 2)
						/ Math.pow(divOfSurFunc, 2));

		double[] matrix = hessian.getMatrix();
		for (int i1 = 1; i1 < index.length; ++i1) {
			int iRow = index[i1];
			// iFst is the start of row iRow. Adding iCol stays in the lower triangle only if index
			// is ascending from position 1, so that iCol <= iRow.
			int iFst = iRow * (iRow + 1) / 2;
			double value1 = this.values[i1] * weight;
			for (int i2 = 1; i2 <= i1; ++i2) {
				int iCol = index[i2];
				matrix[iFst + iCol] += value1 * this.values[i2];
			}
		}
	}

	/**
	 * To compute 2nd deriv of alpha and tau.
	 */
	protected void update2ndDerivForAlphaAndTau(DenseSymMatrix hessian) {
		int length = hessian.getNRows();
		double[] matrix = hessian.getMatrix();
		for (int i = 1; i < index.length; i++) {
			// Row n-2 (tau), column index[i]. Each covariate gets the intercept-and-tau formula
			// scaled by values[i].
			matrix[(length - 2) * (length - 1) / 2 + index[i]] += statusSum
					* values[i] * 2 * (Math.pow(1 / sigma, 2)) - values[i]
					* (Math.pow(1 / sigma, 2))
					* (1 + theta * statusSum)
					* ((2 * diffOfTime + diffOfTimeParam / sigma) / divOfSurFunc - theta
							/ sigma
							* diffOfTime
							* diffOfTimeParam
							/ Math.pow(divOfSurFunc, 2));
		}
	}

	/**
	 * To compute 2nd deriv of alpha and om.
	 */
	protected void update2ndDerivForAlphaAndOmiga(DenseSymMatrix hessian) {
		int length = hessian.getNRows();
		double[] matrix = hessian.getMatrix();
		for (int i = 1; i < index.length; i++) {
			// Row n-1 (omiga), column index[i]. Each covariate gets the intercept-and-omiga
			// formula scaled by values[i].
			matrix[(length - 1) * (length) / 2 + index[i]] += values[i]
					* (theta * statusSum
							/ divOfSurFunc + (1 + theta * statusSum)
							* (1 - divOfSurFunc) / Math.pow(divOfSurFunc, 2))
					* Math.pow(1 / sigma, 2) * diffOfTime;
		}

	}

	/**
	 * To compute 2nd deriv of tau.
	 */
	protected void update2ndDerivForTau(DenseSymMatrix hessian) {
		// The packed length is n(n+1)/2, so length - n - 1 equals (n-2)(n+1)/2, the tau diagonal.
		// For n = 5 this is 15 - 5 - 1 = 9, which is row 3 start 6 plus 3.
		int pos = hessian.getMatrix().length - hessian.getNRows() - 1;
		double firstItem = 0;
		double diffOfTimeParamMinusGamma = 0;

		for (int i = 0; i < t2.length; i++) {
			if (status[i] != 0)
				firstItem += status[i]
						* (Math.log(t2[i] / alpha) / sigma - 3
								* Math.pow(1 / sigma, 2) * gamma);
		}

		for (int i = 0; i < t2.length; i++) {
			diffOfTimeParamMinusGamma += Math.pow(t2[i] / alpha,
					1 / sigma)
					* (Math.pow(Math.log(t2[i]) - 2 / sigma
							* gamma, 2) - 2 * gamma);
			// As in computeDiffOfTimeParam, the t1 term is skipped when t1 is zero, which keeps
			// log(0) out of the sum. The t2 term has no such check.
			if (t1[i] != 0)
				diffOfTimeParamMinusGamma += -1
						* Math.pow(t1[i] / alpha, 1 / sigma)
						* (Math.pow(Math.log(t1[i]) - 2 / sigma
								* gamma, 2) - 2 * gamma);
		}
		hessian.getMatrix()[pos] += firstItem
				- 1
				/ sigma
				* (1 + theta * statusSum)
				* (diffOfTimeParam / divOfSurFunc)
				- (Math.pow(1 / sigma, 2))
				* (1 + theta * statusSum)
				* (diffOfTimeParamMinusGamma / divOfSurFunc - theta
						* Math.pow(diffOfTimeParam, 2) / Math.pow(divOfSurFunc, 2));
	}

	/**
	 * To compute 2nd deriv of tau and om.
	 */
	protected void update2ndDerivForTauAndOmiga(DenseSymMatrix hessian) {
		// length - 2 is row n-1 (omiga) at column n-2 (tau), the cell just before the last
		// diagonal.
		int pos = hessian.getMatrix().length - 2;
		hessian.getMatrix()[pos] += (theta * statusSum / divOfSurFunc + (1 + theta
				* statusSum)
				* (1 - divOfSurFunc)
				/ Math.pow(divOfSurFunc, 2))
				/ sigma * diffOfTimeParam;

	}

	/**
	 * To compute 2nd deriv of om.
	 */
	protected void update2ndDerivForOmiga(DenseSymMatrix hessian) {
		// length - 1 is the omiga diagonal. Both helper calls pass order 2 so that entry 2 can be
		// read.
		int pos = hessian.getMatrix().length - 1;
		double[] tauFunc4ExpOmiga = FuncCompUtil.computeTauFunc4ExpOmiga(theta,
				2);
		double[] taufunc4ExpOmigaAndDelta = FuncCompUtil
				.computeTauFunc4ExpOmigaAndDelta(theta, statusSum, 2);
		// The helper parts combine entry 2 / exp(entry 0) minus the square of entry 1 / exp(entry
		// 0), taken with statusSum and then subtracted without it.
		hessian.getMatrix()[pos] += -1 / theta * Math.log(divOfSurFunc)
				- (1 - divOfSurFunc) / theta / divOfSurFunc + theta
				* statusSum * (1 - divOfSurFunc) / theta
				/ divOfSurFunc + theta * (1 + theta * statusSum)
				* Math.pow(((1 - divOfSurFunc) / theta), 2)
				/ Math.pow(divOfSurFunc, 2) + taufunc4ExpOmigaAndDelta[2]
				/ Math.exp(taufunc4ExpOmigaAndDelta[0]) - Math
				.pow(taufunc4ExpOmigaAndDelta[1]
						/ Math.exp(taufunc4ExpOmigaAndDelta[0]), 2)
				- tauFunc4ExpOmiga[2]
				/ Math.exp(tauFunc4ExpOmiga[0])
				+ Math.pow(tauFunc4ExpOmiga[1]
						/ Math.exp(tauFunc4ExpOmiga[0]), 2);
	}

}
