/*
 * Computes the terms for the parameter tau in an inverse Gaussian model with a log-logistic
 * baseline, where alpha = exp(gamma) is the scale and beta is the shape. initAlgorithm must run
 * first. It recomputes alpha, then fills per-row sums of log-survival derivatives and, for rows
 * with status 1, sums of hazard-term derivatives. The update methods chain those sums through the
 * inherited C, D and B terms into the gradient and Hessian entries for tau, which is the
 * second-to-last parameter.
 */
package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.matrix.DenseSymMatrix;

/**
 * RLT model: Inverse Gaussian Log Logistic.
 *
 */
public class RLTInverseGaussianLogLogistic extends RLTInverseGaussian{

	/**
	 * Sum over event rows (status 1) of the tau derivative of the per-row A term; reset at the
	 * start of initAlgorithm.
	 */
	private double sum_dAdtau_delta = 0;

	private double sum_ddAddtau_delta = 0;

	private double sum_ddAda0dtau_delta = 0;

	/**
	 * Sum over rows of the tau derivative of log S at each end time, added as an increment on the
	 * previous row's value, so the series telescopes.
	 */
	private double sum_dFdtau = 0;

	private double sum_ddFddtau = 0;

	private double sum_ddFda0dtau = 0;


	@Override
	void initAlgorithm() {
		// alpha must be refreshed from gamma before the loop, because every getGValue call below
		// reads it.
		alpha = computeAlpha(gamma);
		sum_dAdtau_delta = 0;

		sum_ddAddtau_delta = 0;
		sum_ddAda0dtau_delta = 0;

		sum_dFdtau = 0;
		sum_ddFddtau = 0;
		sum_ddFda0dtau = 0;

		double pre_dPda0 = 0;
		double pre_dPdtau = 0;

		double pre_ddPdda0 = 0;
		double pre_ddPda0dtau = 0;
		double pre_ddPddtau = 0;

		for (int i = 0; i < t2.length; i++) {
			// deltai counts event rows and later multiplies the log C derivative terms in each
			// update method.
			deltai += status[i];

			double begin = t1[i];
			double end = t2[i];

			// The A and S derivatives use only the row's end time; begin enters only sum_F.
			double dAda0 = -beta / (1 + getGValue(end));
			double dAdtau = -1 - beta * Math.log(end / alpha)
					/ (1 + getGValue(end));

			double ddAdda0 = -Math.pow(beta, 2) * getGValue(end)
					/ Math.pow((1 + getGValue(end)), 2);
			double ddAda0dtau = beta
					* (1 / (1 + getGValue(end)) - beta * getGValue(end)
							* Math.log(end / alpha)
							/ Math.pow((1 + getGValue(end)), 2));
			double ddAddtau = beta * Math.log(end / alpha)
					* (1 / (1 + getGValue(end)) - beta * getGValue(end)
							* Math.log(end / alpha)
							/ Math.pow((1 + getGValue(end)), 2));

			// Only rows with an observed event contribute hazard-side terms.
			if (status[i] == 1) {

				sum_dAda0_delta += dAda0;

				sum_dAdtau_delta += dAdtau;

				sum_ddAdda0_delta += ddAdda0;
				sum_ddAda0dtau_delta += ddAda0dtau;
				sum_ddAddtau_delta += ddAddtau;
			}

			double dSda0 = beta * getGValue(end)
					/ Math.pow((1 + getGValue(end)), 2);
			double dSdtau = beta * getGValue(end) * Math.log(end / alpha)
					/ Math.pow((1 + getGValue(end)), 2);

			double ddSdda0 = -Math.pow(beta, 2) * getGValue(end)
					* (1 - getGValue(end)) / Math.pow((1 + getGValue(end)), 3);
			double ddSda0dtau = -beta
					* (getGValue(end) * (1 + getGValue(end)) + beta
							* getGValue(end) * Math.log(end / alpha)
							* (1 - getGValue(end)))
					/ Math.pow((1 + getGValue(end)), 3);
			double ddSddtau = -beta
					* (Math.log(end / alpha) * getGValue(end)
							* (1 + getGValue(end)) + beta * getGValue(end)
							* Math.pow(Math.log(end / alpha), 2)
							* (1 - getGValue(end)))
					/ Math.pow((1 + getGValue(end)), 3);

			// Derivatives of log S are dS/S, and second derivatives follow the quotient rule:
			// d²S/S minus the product of the first-order ratios.
			double dPda0 = dSda0 / getSValue(end);
			double dPdtau = dSdtau / getSValue(end);

			double ddPdda0 = ddSdda0 / getSValue(end)
					- Math.pow(dSda0 / getSValue(end), 2);
			double ddPda0dtau = ddSda0dtau / getSValue(end) - dSda0
					* dSdtau * Math.pow(1 / getSValue(end), 2);
			double ddPddtau = ddSddtau / getSValue(end)
					- Math.pow(dSdtau / getSValue(end), 2);

			// Adds log S(end) - log S(begin), the log probability of surviving across the row's
			// interval; a begin of 0 gives G = 0 and contributes nothing.
			sum_F += (Math.log(getSValue(end)) - Math
					.log(getSValue(begin)));

			// The pre_ values hold the previous row's end-time values (0 before the first row), so
			// each row adds only its change; with end values 0.2 then 0.5, sum_dFda0 goes 0.2 then
			// 0.5.
			sum_dFda0 += dPda0 - pre_dPda0;
			sum_dFdtau += dPdtau - pre_dPdtau;

			sum_ddFdda0 += ddPdda0 - pre_ddPdda0;
			sum_ddFda0dtau += ddPda0dtau - pre_ddPda0dtau;
			sum_ddFddtau += ddPddtau - pre_ddPddtau;

			pre_dPda0 = dPda0;
			pre_dPdtau = dPdtau;

			pre_ddPdda0 = ddPdda0;
			pre_ddPda0dtau = ddPda0dtau;
			pre_ddPddtau = ddPddtau;
		}
	}




	private double computeAlpha(double gamma) {
		double result = Double.NaN;
		result = Math.exp(gamma);

		return result;

	}

	/**
	 * G(t) = (t/alpha)^beta is computed as t^beta / alpha^beta; alpha 2, beta 3, t 4 gives 64/8 =
	 * 8. Time 0 returns 0. An overflowing alpha^beta with t below alpha also returns 0, since that
	 * power of a ratio below one vanishes. An infinite or NaN result throws ACException.
	 */
	@Override
	double getGValue(double time) {
		if (time == 0) {
			return 0;
		}

		double base = Math.pow(alpha, beta);

		if (Double.isInfinite(base) && time < alpha) {
			return 0;
		}

		double res = 0;
		// alpha^beta underflowed: use the alternative expression instead of dividing by zero
		if (base == 0) {
			res = Math.pow((Math.pow(time, sigma) / Math.exp(gamma)),
					beta * beta);
		} else {
			res = Math.pow(time, beta) / base;
		}

		if (Double.isInfinite(res) || Double.isNaN(res)) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		return res;
	}

	/**
	 * S = 1/(1+G) lies in (0, 1] and equals 1 at time 0; for G = 8 it is 1/9.
	 */
	@Override
	double getSValue(double time) {
		return 1 / (1 + getGValue(time));
	}

	/**
	 * Log-logistic hazard: the density (beta/alpha)(t/alpha)^(beta-1)/(1+G)^2 divided by S.
	 */
	@Override
	double getHValue(double time) {
		return beta / alpha * Math.pow(time / alpha, beta - 1)
				/ (1 + getGValue(time));
	}


	/**
	 * tau reaches the likelihood only through sum_dFdtau, so its gradient is the chain through C
	 * and D into B, plus the event sum of A and deltai times the derivative of log C.
	 */
	@Override
	protected void update1stDerivForTau(double[] gradient) {

		double dCdtau = theta * sum_dFdtau * Ci3times;

		double dDdtau = -thetaInv * CiInvSqr * dCdtau;

		double dBdtau = 0.5 * DiInv * dDdtau + bk1 * dDdtau / bk;

		gradient[gradient.length - 2] += (dBdtau + sum_dAdtau_delta + deltai
				* CiInv * dCdtau);
	}

	/**
	 * Reading the packed array as the lower triangle stored by rows, (n-2)(n-1)/2 is the start of
	 * row n-2, which is the entry for tau and the intercept; for n = 5 it is 6.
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


		double ddBda0dtau = 0.5 * (DiInv * ddDda0dtau - Math.pow(DiInv, 2)
				* dDda0 * dDdtau)
				+ getBesselPart(dDda0 * dDdtau, ddDda0dtau);

		int pos = (hessian.getNRows() - 2) * (hessian.getNRows() - 1) / 2;
		hessian.getMatrix()[pos] += (ddBda0dtau + sum_ddAda0dtau_delta + deltai
				* (CiInv * ddCda0dtau - Math.pow(CiInv, 2) * dCda0 * dCdtau));
	}

	@Override
	protected void update2ndDerivForAlphaAndTau(DenseSymMatrix hessian) {
		int length = hessian.getNRows();
		double[] matrix = hessian.getMatrix();


		// Index 0 is skipped because the intercept case has its own method. Each covariate's sums
		// are the intercept sums scaled by values[i], and the result lands in column index[i] of
		// the tau row.
		for (int i = 1; i < index.length; i++) {

			double sum_ddAdakdtau_delta = sum_ddAda0dtau_delta * values[i];
			double sum_dFdak = sum_dFda0 * values[i];

			double dCdak = theta * sum_dFdak * Ci3times;
			double dCdtau = theta * sum_dFdtau * Ci3times;
			double sum_ddFdakdtau = sum_ddFda0dtau
					* values[i];
			double ddCdakdtau = theta
					* (sum_ddFdakdtau * Ci3times + 3 * theta * sum_dFdak
							* sum_dFdtau * Ci5times);
			double ddDdakdtau = 2 * thetaInv * Math.pow(CiInv, 3) * dCdak
					* dCdtau - thetaInv * Math.pow(CiInv, 2) * ddCdakdtau;

			double dDdak = -thetaInv * Math.pow(CiInv, 2) * dCdak;
			double dDdtau = -thetaInv * Math.pow(CiInv, 2) * dCdtau;

			double ddBdakdtau = 0.5 * (DiInv * ddDdakdtau - Math.pow(DiInv, 2)
					* dDdak * dDdtau)
					+ getBesselPart(dDdak * dDdtau, ddDdakdtau);

			matrix[((length - 2) * (length - 1)) / 2 + index[i]] += (ddBdakdtau
					+ sum_ddAdakdtau_delta + deltai
					* (CiInv * ddCdakdtau - Math.pow(CiInv, 2) * dCdak * dCdtau));
		}
	}

	/**
	 * length - n - 1 is the last slot of row n-2, the tau diagonal; for n = 5 it is 15 - 5 - 1 =
	 * 9.
	 */
	@Override
	protected void update2ndDerivForTau(DenseSymMatrix hessian) {

		double dCdtau = theta * sum_dFdtau * Ci3times;

		double ddCddtau = theta
				* (sum_ddFddtau * Ci3times + 3 * theta
						* Math.pow(sum_dFdtau, 2) * Ci5times);
		double ddDddtau = 2 * thetaInv * Math.pow(CiInv, 3)
				* Math.pow(dCdtau, 2) - thetaInv * Math.pow(CiInv, 2)
				* ddCddtau;

		double dDdtau = -thetaInv * Math.pow(CiInv, 2) * dCdtau;


		double ddBddtau = 0.5 * (DiInv * ddDddtau - DiInvSqr * Math.pow(dDdtau, 2))
				+ getBesselPart(Math.pow(dDdtau, 2), ddDddtau);


		int pos = hessian.getMatrix().length - hessian.getNRows() - 1;
		hessian.getMatrix()[pos] += (ddBddtau + sum_ddAddtau_delta + deltai
				* (CiInv * ddCddtau - CiInvSqr * Math.pow(dCdtau, 2)));
	}



	/**
	 * length - 2 is the entry in row n-1 (omega), column n-2 (tau); for n = 5 it is 13.
	 */
	@Override
	protected void update2ndDerivForTauAndOmega(DenseSymMatrix hessian) {
		int pos = hessian.getMatrix().length - 2;


		double dCdtau = theta * sum_dFdtau * Ci3times;
		double dDdtau = -thetaInv * Math.pow(CiInv, 2) * dCdtau;
		double dCdomega = theta * sum_F * Ci3times;
		double dDdomega = -thetaInv * Math.pow(CiInv, 2) * (Ci + dCdomega);

		// sum_dFdtau does not depend on omega, so only the theta and Ci factors of dCdtau are
		// differentiated.
		double ddCdtaudomega = sum_dFdtau
				* (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);

		double ddDdtaudomega = (thetaInv * CiInvSqr + 2 * thetaInv
				* Math.pow(CiInv, 3) * dCdomega)
				* dCdtau
				- thetaInv * CiInvSqr * ddCdtaudomega;

		double ddBdtaudomega = 0.5 * (DiInv * ddDdtaudomega - DiInvSqr * dDdtau
				* dDdomega)
				+ getBesselPart(dDdtau * dDdomega, ddDdtaudomega);

		hessian.getMatrix()[pos] += (ddBdtaudomega + deltai
				* (CiInv * ddCdtaudomega - CiInvSqr * dCdtau * dCdomega));

	}
}
