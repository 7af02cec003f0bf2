/*
 * Accumulates per-record interval sums for a Weibull-form cumulative hazard with an
 * inverse-Gaussian random effect, then turns them into the log-likelihood and the tau rows of the
 * gradient and Hessian. initAlgorithm walks the intervals (t1[i], t2[i], status[i]) once and fills
 * the sum_* fields, deltai and sum_dAda0_delta. Every update method reads those sums, so
 * initAlgorithm must run before them. The update methods apply the chain rule from the sums
 * through C (Ci3times, Ci5times) and D (CiInv, thetaInv) to B (DiInv, the Bessel part), then add
 * the result into the tau slot. getGValue supplies g(t) = (t/alpha)^beta with guards for zero time
 * and for overflow or underflow of alpha^beta.
 */
package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.math.matrix.DenseSymMatrix;

/**
 * 加速备份模型的逆高斯随机因子模型为C+DX+BK 目前只写了weibull的式子
 *
 */
public class RLTInverseGaussianWeibull extends RLTInverseGaussian {
	// first derivative of intercept and log(alpha)
	private double dAda0 = 0.0;

	// second derivative of intercept and log(alpha)
	private double ddAda0dtau = 0.0;

	/*
	 * Cumulative sum of derivatives
	 */
	// first derivative wrt tau
	private double sum_dFdtau = 0.0;

	// second derivative wrt log(alpha) and tau
	private double sum_ddFda0dtau = 0.0;

	// second derivative wrt tau and tau
	private double sum_ddFddtau = 0.0;

	// sum of deltai * dAdtau
	private double sum_dAdtau_delta = 0.0;

	/**
	 * Sets alpha and derives the intercept terms of A, then makes one pass over the intervals; the
	 * per-interval begin and end differences make each sum a total over the record.
	 */
	@Override
	void initAlgorithm() {

		/*
		 * initialize alpha in RLT Model
		 */
		alpha = computeAlpha(sigma, gamma);

		/*
		 * from AFT model
		 */
		dAda0 = -Math.pow(beta, 2);
		// With dAda0 = -beta^2 this stores 2*beta^2; for example, beta = 2 gives dAda0 = -4 and
		// ddAda0dtau = 8.
		ddAda0dtau = 2 * (-dAda0);

		/*
		 * initialize sum values
		 */
		sum_dFdtau = 0.0;
		sum_ddFda0dtau = 0.0;
		sum_ddFddtau = 0.0;
		sum_dAdtau_delta = 0.0;

		// pre_g and pre_p hold the previous end-time value, so each increment is end minus
		// previous end; with t1[i+1] = t2[i] the increments telescope to the last interval's
		// value.
		double pre_g = 0;// Used to compute sum_dFda0, hold the previous g
		// value
		double pre_p = 0;// Used to compute sum_dFdtau, hold the previous p
		// value

		for (int i = 0; i < t2.length; i++) {

			// deltai becomes the failure count, since each status is 0 or 1.
			deltai = deltai + status[i]; // cumulative sum of delta values

			// g values
			double endTime = t2[i];
			double beginTime = t1[i];

			double g2 = getGValue(endTime);

			// Only the increment is added here; the beta^2 factor is applied once after the loop.
			sum_dFda0 += (g2 - pre_g);
			pre_g = g2;

			// p values
			double dP2dtau = beta * g2
					* (Math.log(endTime) - 2 * beta * gamma);

			sum_dFdtau += (dP2dtau - pre_p);
			pre_p = dP2dtau;

			// begin minus end, scaled by beta^4; g(0) = 0, so a first interval starting at zero
			// adds -beta^4 * g(t2).
			sum_ddFdda0 += Math.pow(beta, 4)
					* (getGValue(beginTime) - getGValue(endTime));

			// Adds the negative of the interval's cumulative hazard, g(t1) - g(t2).
			sum_F += -Math.pow(endTime / alpha, beta)
					+ Math.pow(beginTime / alpha, beta);

			// A zero begin time is skipped because log(0) is -Infinity and 0 * -Infinity is NaN,
			// which would poison the sum.
			if (t1[i] == 0.0) {
				sum_ddFda0dtau += -getGValue(endTime)
						* (2 + beta * (Math.log(endTime) - 2 * beta * gamma));
			} else {
				sum_ddFda0dtau += (getGValue(beginTime)
						* (2 + beta
								* (Math.log(beginTime) - 2 * beta * gamma)))
						- (getGValue(endTime) * (2 + beta
								* (Math.log(endTime) - 2 * beta * gamma)));
			}

			double ddPddtau_begin = 0.0;
			double ddPddtau_end = 0.0;

			// Same guard as above: at time 0 the term stays 0 instead of becoming NaN from log(0).
			if (beginTime != 0) {
				ddPddtau_begin = -getGValue(beginTime)
						* (Math.pow(beta, 2)
								* (Math.pow(Math.log(beginTime) - 2 * beta
										* gamma, 2) - 2 * gamma) + beta
								* (Math.log(beginTime) - 2 * beta * gamma));
			}

			if (endTime != 0) {
				ddPddtau_end = -getGValue(endTime)
						* (Math.pow(beta, 2)
								* (Math.pow(Math.log(endTime) - 2 * beta
										* gamma, 2) - 2 * gamma) + beta
								* (Math.log(endTime) - 2 * beta * gamma));
			}

			sum_ddFddtau += (ddPddtau_end - ddPddtau_begin);

			// The tau derivative of log A is only collected for failure intervals.
			if (status[i] != 0) {
				sum_dAdtau_delta += Math.pow(beta, 2) * gamma - beta
						* (Math.log(endTime) - beta * gamma) - 1;
			}
		}

		// Applies the shared beta^2 factor to the sums of g terms; sum_dAda0_delta scales the
		// per-failure intercept derivative by the failure count.
		sum_dFda0 *= Math.pow(beta, 2);
		sum_ddFda0dtau *= Math.pow(beta, 2);
		sum_dAda0_delta = deltai * dAda0;
	}

	private double computeAlpha(double sigma, double gamma) {
		double result = Double.NaN;
		// Weibull
		result = Math.exp(gamma / sigma);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.qualara.ac.paramregresmodel.accumstats.rltmodel.RLTInverseGaussian#
	 * computeLL()
	 */
	@Override
	public double computeLL() {
		// B gathers the D-based terms; a zero bk is replaced by tolerance so its log stays finite.
		double B = Di
				+ 0.5
				* (Math.log(2.0 / Math.PI) - Math.log(DiInv))
				+ Math.log((bk == 0.0) ? (tolerance) : bk);

		// =Sum(harazd functions+derivative harazds)+ sum(delta*h*c)
		double sum_tmp = 0.0;
		double lh = 0.0; // represents component of hazard function
		double logBeta = Math.log(beta);
		double logC = Math.log(Ci); // represents component of hazard function
		double cons = beta * beta * gamma; // represents component of hazard
											// function

		for (int j = 0; j < t2.length; j++) {
			lh = logBeta + (beta - 1) * Math.log(t2[j]) - cons;
			// Non-failures (status 0) add nothing, so the log-hazard plus log Ci is summed over
			// failures only.
			sum_tmp += status[j] * (lh + logC);
		}

		// Aggregated log-likelihood of observations

		double lnL = thetaInv * (1 - CiInv) + B + sum_tmp;

		return lnL;
	}

	/**
	 * 计算g(t) g(t) = (t/alpha)^beta
	 */
	@Override
	double getGValue(double time) {
		// Zero time returns 0 directly, which keeps the interval sums finite for t1 = 0.
		if (time == 0) {
			return 0;
		}

		double base = Math.pow(alpha, beta);
		// If alpha^beta overflowed and time < alpha, the true ratio is below 1 raised to a huge
		// power, so 0 is returned instead of a finite/Infinity division.
		if (Double.isInfinite(base) && time < alpha) {
			return 0;
		}

		// An underflowed base would divide by zero, so a form built from sigma and gamma is used
		// instead of alpha.
		if (base == 0) {
			return Math.pow(Math.pow(time, sigma) / Math.exp(gamma), beta
					* beta);
		}

		return Math.pow(time, beta) / base;
	}

	@Override
	double getSValue(double time) {
		return Math.exp(-Math.pow(time / alpha, beta));
	}

	/**
	 * 计算H(t) h(t) = beta/alpha * (t/alpha)^(beta-1)
	 */
	@Override
	double getHValue(double time) {
		return beta / alpha * Math.pow(time / alpha, beta - 1);
	}

	/**
	 * 计算1阶导对tau
	 * 
	 * @param gradient
	 */
	@Override
	protected void update1stDerivForTau(double[] gradient) {
		// Chain rule in three steps: C from sum_dFdtau, D from C, then B from D plus the bk1/bk
		// ratio.
		double dCdtau = theta * sum_dFdtau * Ci3times;
		double dDdtau = -thetaInv * (CiInvSqr) * dCdtau;
		double dBdtau = 0.5 * (DiInv) * dDdtau + bk1 * dDdtau / bk;

		// gradient.length - 2 is the tau slot; the failure-count term deltai * CiInv * dCdtau adds
		// the derivative of log C for each failure.
		gradient[gradient.length - 2 - 0] += dBdtau + sum_dAdtau_delta
				+ deltai * (CiInv) * dCdtau;
	}

	/**
	 * 计算2阶导对tau 和 截距
	 * 
	 * @param hessian
	 */
	@Override
	protected void update2ndDerivForInterceptAndTau(DenseSymMatrix hessian) {
		double dCdtau = theta * sum_dFdtau * Ci3times;
		double ddCda0dtau = theta
				* (sum_ddFda0dtau * Ci3times + 3 * theta * sum_dFda0
						* sum_dFdtau * Ci5times);

		double ddDda0dtau = 2 * thetaInv * Math.pow(CiInv, 3) * dCda0 * dCdtau
				- thetaInv * Math.pow(CiInv, 2) * ddCda0dtau;
		double dDdtau = -thetaInv * Math.pow(CiInv, 2) * dCdtau;

		double ddBda0dtau = 0.5
				* (DiInv * ddDda0dtau - Math.pow(DiInv, 2) * dDda0 * dDdtau)
				+ getBesselPart(dDda0 * dDdtau, ddDda0dtau);

		// (n-2)(n-1)/2 is where row n-2 begins in row-wise packed lower-triangle storage, so
		// column 0 is the tau–intercept entry; for n = 5 that is index 6.
		int pos = (hessian.getNRows() - 2 - 0) * (hessian.getNRows() - 1 - 0)
				/ 2 + 0;
		hessian.getMatrix()[pos] += ddBda0dtau
				+ deltai
				* (CiInv * ddCda0dtau - Math.pow(CiInv, 2) * dCda0 * dCdtau + ddAda0dtau);
	}

	/**
	 * 计算2阶导对tau 和 协变量
	 * 
	 * @param hessian
	 */
	@Override
	protected void update2ndDerivForAlphaAndTau(DenseSymMatrix hessian) {
		int length = hessian.getNRows();
		double[] matrix = hessian.getMatrix();

		// Starts at 1, so index[0] is not touched here; each covariate term is the matching
		// intercept sum scaled by values[i], and it lands in column index[i] of the tau row.
		for (int i = 1; i < index.length; i++) {
			double ddAdakdtau = ddAda0dtau * values[i];
			double sum_dFdak = sum_dFda0 * values[i];

			double dCdak = theta * sum_dFdak * Ci3times;
			double dCdtau = theta * sum_dFdtau * Ci3times;
			double sum_ddFdakdtau = sum_ddFda0dtau * values[i];
			double ddCdakdtau = theta
					* (sum_ddFdakdtau * Ci3times + 3 * theta * sum_dFdak
							* sum_dFdtau * Ci5times);
			double ddDdakdtau = 2 * thetaInv * Math.pow(CiInv, 3) * dCdak
					* dCdtau - thetaInv * Math.pow(CiInv, 2) * ddCdakdtau;
			double dDdak = -thetaInv * Math.pow(CiInv, 2) * dCdak;
			double dDdtau = -thetaInv * Math.pow(CiInv, 2) * dCdtau;
			double ddBdakdtau = 0.5
					* (DiInv * ddDdakdtau - Math.pow(DiInv, 2) * dDdak * dDdtau)
					+ getBesselPart(dDdak * dDdtau, ddDdakdtau);

			matrix[(length - 2 - 0) * (length - 1 - 0) / 2 + index[i]] += ddBdakdtau
					+ deltai
					* (CiInv * ddCdakdtau - Math.pow(CiInv, 2) * dCdak * dCdtau + ddAdakdtau);
		}
	}

	/**
	 * 计算2阶导对tau
	 * 
	 * @param hessian
	 */
	@Override
	protected void update2ndDerivForTau(DenseSymMatrix hessian) {
		double sum_ddAddtau = 0.0;
		// Sums the second tau derivative of log A over failure intervals only.
		for (int i = 0; i < status.length; i++) {
			if (status[i] != 0) {

				double endTime = t2[i];
				sum_ddAddtau += (beta * (Math.log(endTime / alpha))
						- 3 * Math.pow(beta, 2) * gamma);
			}
		}

		double dCdtau = theta * sum_dFdtau * Ci3times;
		double ddCddtau = theta
				* (sum_ddFddtau * Ci3times + 3 * theta
						* Math.pow(sum_dFdtau, 2) * Ci5times);
		double ddDddtau = 2 * thetaInv * Math.pow(CiInv, 3)
				* Math.pow(dCdtau, 2) - thetaInv * Math.pow(CiInv, 2)
				* ddCddtau;
		double dDdtau = -thetaInv * Math.pow(CiInv, 2) * dCdtau;
		double ddBddtau = 0.5
				* (DiInv * ddDddtau - DiInvSqr * Math.pow(dDdtau, 2))
				+ getBesselPart(Math.pow(dDdtau, 2), ddDddtau);

		// packedLength - n - 1 equals (n-2)(n+1)/2, the diagonal of row n-2; for n = 5 that is 15
		// - 5 - 1 = 9.
		int pos = hessian.getMatrix().length - hessian.getNRows() - 1 - 0;
		hessian.getMatrix()[pos] += ddBddtau
				+ sum_ddAddtau
				+ deltai
				* (CiInv * ddCddtau - CiInvSqr * Math.pow(dCdtau, 2));
	}

	/**
	 * 计算2阶导对omega和tau
	 * 
	 * @param hessian
	 */
	@Override
	protected void update2ndDerivForTauAndOmega(DenseSymMatrix hessian) {
		// packedLength - 2 is row n-1, column n-2 (for n = 5, index 13), which pairs tau with the
		// last parameter, omega.
		int pos = hessian.getMatrix().length - 2 - 0;

		double dCdtau = theta * sum_dFdtau * Ci3times;
		double dDdtau = -thetaInv * Math.pow(CiInv, 2) * dCdtau;

		double dCdomega = theta * sum_F * Ci3times;
		double dDdomega = -thetaInv * Math.pow(CiInv, 2) * (Ci + dCdomega);

		double ddCdtaudomega = sum_dFdtau
				* (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);

		double ddDdtaudomega = (thetaInv * (CiInvSqr) + 2 * thetaInv
				* Math.pow(CiInv, 3) * dCdomega)
				* dCdtau
				- thetaInv * (CiInvSqr) * ddCdtaudomega;
		double ddBdtaudomega = 0.5
				* (DiInv * ddDdtaudomega - DiInvSqr * dDdtau * dDdomega)
				+ getBesselPart(dDdtau * dDdomega, ddDdtaudomega);

		hessian.getMatrix()[pos] += ddBdtaudomega
				+ deltai
				* (CiInv * ddCdtaudomega - (CiInvSqr) * dCdtau * dCdomega);

	}
}
