/*
 * Computes the log-likelihood, gradient and Hessian contribution of one group of observations
 * under a log-logistic survival model, where each observation j has a lower time t1[j], an upper
 * time t2[j] and an indicator status[j], and the observations are joined through theta. update
 * stores the inputs, derives alpha and runs init, which walks every observation once and fills the
 * running sums that computeLL, computeGradient and computeHessian combine, so update must come
 * first. Gradient and Hessian entries are added to what the caller passes in, with the intercept
 * at position 0, covariate coefficients from 1 to index.length - 1, tau at index.length and omega
 * after it.
 */
package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.ac.paramregresmodel.accumstats.RLTDistFunc;
import com.qualara.ac.paramregresmodel.base.FuncCompUtil;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

public class RLTGammaLogLogistic extends RLTDistFunc {

	/**
	 * Each status value multiplies a per-observation term, and their total becomes deltai.
	 */
	private int[] status;
	/**
	 * A covariate slot k whose index[k] is not in this set is skipped in every gradient and
	 * Hessian loop.
	 */
	private CCBitSet redun;
	private double[] t1, t2;
	private double beta, sigma, theta, alpha, gamma, tolerance;
	private int[] index;
	private double[] values;
	/**
	 * dFda0 and dFdt are overwritten per observation in init, so after it they hold only the last
	 * observation's values; deltai and sum_logS2DivS1 are group totals.
	 */
	private double thetaInv, deltai, dFda0, dFdt, sum_logS2DivS1;
	/**
	 * The sum_ fields without delta add up, over all observations, the derivatives of log(S2/S1)
	 * with respect to the intercept (a0) and tau; the sum_delta_ fields add up status-weighted
	 * derivatives of the t2 term.
	 */
	private double sum_dFda0, sum_dFdt, sum_ddFddt, sum_ddFdda0, sum_ddFda0dt, 
					sum_delta_dAda0, sum_delta_dAdt, sum_delta_ddAdda0, 
					sum_delta_ddAda0dt, sum_delta_ddAddt;
	/**
	 * Set by the intercept Hessian steps and reused, scaled by values[k], for covariate entries,
	 * so they are valid only once those steps have run in the current computeHessian call.
	 */
	private double hessianInterceptCache, hessianInterceptTauCache, hessianInterceptOmegaCache;
	
	/**
	 * The arrays are kept by reference: computeLL reads status and t2 again later, while every
	 * other result uses the sums init builds here.
	 */
	@Override
	public void update (int[] status, CCBitSet redun, double[] t1, double[] t2, double sigma, double theta, double gamma
								,int[] index, double[] values, double tolerance ) {
		this.status = status;
		this.redun = redun;
		this.t1 = t1;
		this.t2 = t2;
		this.sigma = sigma;
		this.theta = theta;
		this.gamma = gamma;
		this.index = index;
		this.values = values;
		this.tolerance = tolerance;
		
		alpha = computeAlpha (gamma);
		init ();
		
	}
	
	/**
	 * alpha is exp(gamma), so it is always positive and t / alpha in getGValue stays defined;
	 * gamma = 0 gives alpha = 1.
	 */
	private double computeAlpha (double gamma) {
		double result = Double.NaN;
		result = Math.exp (gamma);
		return result;
	}
	
	@Override
	public double computeLL ( ) {
		double ll = 0.0 ;
		
		for ( int j = 0; j < t2.length; j++ ) {
			ll += status[j] * Math.log (FuncCompUtil.gmmaLogLogsiticFunctionH(alpha, sigma, t2[j]));
		}
		// Example: theta = 0.5, deltai = 2, sum_logS2DivS1 = -1 gives 1 - 0.5 * (-1) = 1.5 inside
		// the log and a factor 2 + 2 = 4, so 4 * ln 1.5 is subtracted.
		ll -= (thetaInv + deltai) * Math.log (1 - theta * sum_logS2DivS1);
		double gammaOmegaDelta, gammaOmiga;
		// The last argument 0 is passed here and only ret[0] is read; it is exponentiated and then
		// logged again below.
		double[] ret = FuncCompUtil.computeTauFunc4ExpOmigaAndDelta(theta, deltai, 0);
		gammaOmegaDelta = Math.exp (ret[0]);
		
		ret = FuncCompUtil.computeTauFunc4ExpOmiga(theta, 0);
		gammaOmiga = Math.exp (ret[0]);
		ll += deltai * Math.log (theta) + Math.log (gammaOmegaDelta) - Math.log (gammaOmiga);
		return ll;
		
	}
	
	@Override
	public void computeGradient (double[] gradient) {
		update1stDerivForIntercept (gradient);
		update1stDerivForAlpha  (gradient);
		update1stDerivForTau	 (gradient);
		update1stDerivForOmega(gradient);
	}
	
	@Override
	public void computeHessian (DenseSymMatrix hessian) {
		
		update2ndDerivForIntercept (hessian);
		update2ndDerivForInterceptAlpha (hessian);
		update2ndDerivForInterceptTau (hessian);
		update2ndDerivForInterceptOmega (hessian);
		update2ndDerivForAlphakAlphaq (hessian);
		update2ndDerivForAlphakTau (hessian);
		update2ndDerivForAlphakOmega (hessian);
		update2ndDerivForTau (hessian);
		update2ndDerivForTauOmega (hessian);
		update2ndDerivForOmega (hessian);
	}
	
	
	/**
	 * Resets every sum, then for each observation computes g and the survival values at both times
	 * and adds up first and second derivatives with respect to a0 and tau.
	 */
	private void init (){
		beta = 1.0 / sigma;
		thetaInv = 1.0 / theta;
		sum_dFda0 = 0.0;
		sum_dFdt = 0.0;
		sum_ddFddt = 0.0;
		sum_ddFdda0 = 0.0;
		sum_ddFda0dt = 0.0;
		sum_logS2DivS1 = 0.0;
		sum_delta_dAda0 = 0.0;
		sum_delta_dAdt = 0.0;
		sum_delta_ddAdda0 = 0.0;
		sum_delta_ddAda0dt = 0.0;
		sum_delta_ddAddt = 0.0;
		deltai = 0.0;
		
		double gValueT2, gValueT1;
		double dSda0T2, dSda0T1;
		double S2, S1;
		double dP2da0, dP1da0;
		double ddSdda0T2, ddSdda0T1;
		double ddP2dda0, ddP1dda0;
		double t1jDivAlpha, gValueT1Plus1Inv, gValueT1Plus1SqrInv;
		double t2jDivAlpha, gValueT2Plus1Inv, gValueT2Plus1SqrInv;
		double dSdtT2, dSdtT1;
		double dP2dt, dP1dt;
		double ddSda0dtT2,ddSda0dtT1;
		double ddP2da0dt, ddP1da0dt, ddFda0dt;
		double ddSddtT2, ddSddtT1;
		double ddP2ddt, ddP1ddt;
		double dAda0, dAdt, ddAda0dt, ddAdda0;
		for ( int j = 0; j < status.length; j++ ) {
			
			gValueT2 = getGValue (t2[j]);
			gValueT1 = getGValue (t1[j]);
			// Example: alpha = 1, sigma = 0.5 (beta = 2), t2 = 2 gives g = 4 and dSda0T2 = 2 * 4 /
			// 25 = 0.32.
			dSda0T2 = beta * gValueT2 / (1 + gValueT2) / (1 + gValueT2);
			dSda0T1 = beta * gValueT1 / (1 + gValueT1) / (1 + gValueT1);
			S2 = FuncCompUtil.gammaLogLogisticFunctionS(alpha, sigma, t2[j]);
			S1 = FuncCompUtil.gammaLogLogisticFunctionS(alpha, sigma, t1[j]);
			// Dividing by S2 or S1 gives the derivative of the log of each survival value, so
			// dFda0 is the derivative of log(S2/S1).
			dP2da0 = dSda0T2 / S2;
			dP1da0 = dSda0T1 / S1;
			dFda0 = dP2da0 - dP1da0;
			sum_dFda0 += dFda0;
			ddSdda0T2 = - beta * beta * gValueT2 * (1 - gValueT2) / Math.pow (1 + gValueT2, 3);
			ddSdda0T1 = - beta * beta * gValueT1 * (1 - gValueT1) / Math.pow (1 + gValueT1, 3);
			// Second derivative of a log by the quotient rule: S''/S minus (S'/S) squared.
			ddP2dda0 = 1 * ddSdda0T2 / S2 - 1 * dSda0T2 / S2 * (1 * dSda0T2 / S2);
			ddP1dda0 = 1 * ddSdda0T1 / S1 - 1 * dSda0T1 / S1 * (1 * dSda0T1 / S1);
			sum_ddFdda0 += ddP2dda0 - ddP1dda0;
			
			/* dSdt */
			t1jDivAlpha = t1[j] / alpha;
			gValueT1Plus1Inv = 1 / (1 + gValueT1);
			gValueT1Plus1SqrInv = gValueT1Plus1Inv * gValueT1Plus1Inv;
			t2jDivAlpha = t2[j] / alpha;
			gValueT2Plus1Inv = 1 / (1 + gValueT2);
			gValueT2Plus1SqrInv = gValueT2Plus1Inv * gValueT2Plus1Inv;
			dSdtT2 = beta * gValueT2 * Math.log (t2jDivAlpha) * gValueT2Plus1SqrInv;
			// Stays 0 when t1 is 0, since g is then 0 and log(0) is negative infinity, and their
			// product would be NaN.
			dSdtT1 = 0.0;
			if ( t1[j] != 0 ) {
				 dSdtT1 = beta * gValueT1 * Math.log (t1[j] / alpha) / (1 + gValueT1) / (1 + gValueT1);
			}
			dP2dt = 1 * dSdtT2 / S2;
			dP1dt = 1 * dSdtT1 / S1;
			dFdt = dP2dt - dP1dt;
			sum_dFdt += dFdt;
			/* ddSda0dt */
			ddSda0dtT2 =  - beta * (gValueT2 * (1 + gValueT2) + beta * gValueT2 * Math.log (t2jDivAlpha) * (1 - gValueT2)) * gValueT2Plus1SqrInv * gValueT2Plus1Inv ;
			ddSda0dtT1 = 0.0;
			// Same guard as above for the t1 terms: as alpha is positive, this skips t1 = 0 and
			// any negative t1.
			if ( t1jDivAlpha > 0 ) {
				ddSda0dtT1 =  - beta * (gValueT1 * (1 + gValueT1) + beta * gValueT1 * Math.log (t1jDivAlpha) * (1 - gValueT1)) * gValueT1Plus1SqrInv * gValueT1Plus1Inv ;
			}
			ddP2da0dt = 1 * ddSda0dtT2 / S2 - 1 * dSda0T2 * dSdtT2 / S2 / S2;
			ddP1da0dt = 1 * ddSda0dtT1 / S1 - 1 * dSda0T1 * dSdtT1 / S1 / S1;
			ddFda0dt = ddP2da0dt - ddP1da0dt;
			sum_ddFda0dt += ddFda0dt;
			
			/* ddSddt_T2 */
			ddSddtT2 = - beta * (Math.log (t2jDivAlpha) * gValueT2 * (1 + gValueT2) + beta * gValueT2 * Math.log (t2jDivAlpha) * Math.log (t2jDivAlpha)* (1 - gValueT2)) * gValueT2Plus1SqrInv * gValueT2Plus1Inv;
			ddSddtT1 = 0.0;
			if ( t1jDivAlpha != 0 ) {
				ddSddtT1 = - beta * (Math.log (t1jDivAlpha) * gValueT1 * (1 + gValueT1) + beta * gValueT1 * Math.log (t1jDivAlpha) * Math.log (t1jDivAlpha)* (1 - gValueT1)) * gValueT1Plus1SqrInv * gValueT1Plus1Inv;
			}
			ddP2ddt = 1 * ddSddtT2 / S2 - 1 * dSdtT2 / S2 * (1 * dSdtT2 / S2);
			ddP1ddt = 1 * ddSddtT1 / S1 - 1 * dSdtT1 / S1 * (1 * dSdtT1 / S1);
			sum_ddFddt += ddP2ddt - ddP1ddt;
			/* update sum_logS2DivS1 */
			sum_logS2DivS1 += Math.log ( S2 / S1 );
			
			/* dAda0*/
			dAda0 = - beta * gValueT2Plus1Inv;
			sum_delta_dAda0 += status[j] * dAda0;
			/* dAdt */
			dAdt = (- 1 - beta * Math.log (t2jDivAlpha) * gValueT2Plus1Inv);
			sum_delta_dAdt += status[j]  * dAdt;
			
			/* ddAdda0 */
			ddAdda0 = - beta * beta * gValueT2 * gValueT2Plus1SqrInv;
			sum_delta_ddAdda0 += status[j] * ddAdda0;
			
			/* ddAda0dt */
			ddAda0dt = beta * (gValueT2Plus1Inv - beta * gValueT2 * Math.log (t2jDivAlpha) * gValueT2Plus1SqrInv);
			sum_delta_ddAda0dt += status[j] * ddAda0dt;
			
			/* ddAddt */
			sum_delta_ddAddt += status[j] * beta * Math.log (t2jDivAlpha) * (gValueT2Plus1Inv - beta * gValueT2 * Math.log (t2jDivAlpha) * gValueT2Plus1SqrInv);
			
			/* update delta */
			deltai += (double) status[j];
		}
	}
	
	private void update1stDerivForIntercept ( double[] gradient ) {
		
		// The status-weighted t2 term plus the log(S2/S1) derivative scaled by (1 + theta *
		// deltai) / (1 - theta * sum_logS2DivS1).
		gradient[0] += sum_delta_dAda0 + ( 1 + theta * deltai ) * sum_dFda0 / (1 - theta * sum_logS2DivS1);
	}
	
	private void update1stDerivForAlpha (double[] gradient) {
		
		// Starts at 1 because position 0 holds the intercept; each covariate reuses the intercept
		// derivative multiplied by values[k].
		for ( int k = 1; k < index.length ; k++ ) {
			if ( ! PRMUtility.isIn(redun, index[k]) )
				continue;
			gradient[k] += sum_delta_dAda0 * values[k] + ( 1 + theta * deltai ) * sum_dFda0 * values[k] / (1 - theta * sum_logS2DivS1); 
		}
	}
	
	private void update1stDerivForTau ( double[] gradient ) {
		
		// Tau uses the same form as the intercept, with the tau sums in place of the a0 sums.
		gradient[index.length] += sum_delta_dAdt + ( 1 + theta * deltai ) * sum_dFdt / ( 1 - theta * sum_logS2DivS1 );
	}
	
	private void update1stDerivForOmega ( double[] gradient ) {
		
		double gammaOmegaDelta, gammaOmegaDelta1stDeriv, gammaOmiga, gammaOmiga1stDeriv;
		double part1 = 1 - theta * sum_logS2DivS1;
		// Argument 2 makes ret carry derivatives as well; ret[1], the first derivative, is used
		// here.
		double[] ret = FuncCompUtil.computeTauFunc4ExpOmigaAndDelta(theta, deltai, 2);
		gammaOmegaDelta = Math.exp (ret[0]);
		gammaOmegaDelta1stDeriv = ret[1];
			
		ret = FuncCompUtil.computeTauFunc4ExpOmiga(theta, 2);
		gammaOmiga = Math.exp (ret[0]);
		gammaOmiga1stDeriv = ret[1];
		
		// Log of part1 over theta, the log(S2/S1) sum term, deltai, and the difference of the two
		// ratios of first derivative to value.
		gradient[index.length + 1] += thetaInv * Math.log (part1) + (1 + theta * deltai) * 
										sum_logS2DivS1 / part1 + deltai + 
										gammaOmegaDelta1stDeriv / gammaOmegaDelta - 
										gammaOmiga1stDeriv / gammaOmiga;
	}
	
	private void update2ndDerivForIntercept (DenseSymMatrix hessian) {	
		double part1 = 1 - theta * sum_logS2DivS1;
		double part2 = part1 * part1;
		// Cached so the covariate steps can scale it by values[k] (one covariate) or values[k] *
		// values[q] (two covariates) instead of computing it again.
		hessianInterceptCache = sum_delta_ddAdda0 + 
		( 1 + theta * deltai )* (sum_ddFdda0 / part1 + theta * sum_dFda0 * sum_dFda0 / part2);
		hessian.setElem(0, 0, hessian.getElem (0, 0) + hessianInterceptCache);
	}
	
	private void update2ndDerivForInterceptAlpha ( DenseSymMatrix hessian ) {

		for (int k = 1; k < index.length; k++) {
			if (!PRMUtility.isIn(redun, index[k]))
				continue;

			hessian.setElem(k, 0, hessian.getElem(k, 0)
					+ hessianInterceptCache * values[k]);
		}
	}
	
	private void update2ndDerivForInterceptTau ( DenseSymMatrix hessian ) {
		
		double part1 = 1 - theta * sum_logS2DivS1;
		double part2 = part1 * part1;
		hessianInterceptTauCache = sum_delta_ddAda0dt + (1 + theta * deltai) * (sum_ddFda0dt / part1 + theta * sum_dFda0 * sum_dFdt / part2);
		hessian.setElem(index.length, 0, hessian.getElem (index.length, 0) + hessianInterceptTauCache);
	}
	
	private void update2ndDerivForInterceptOmega ( DenseSymMatrix hessian ) {
		
		double part1 = 1 - theta * sum_logS2DivS1;
		double part2 = part1 * part1;
		// Cross term between intercept and omega: sum_dFda0 times a theta factor built from part1
		// and its square.
		hessianInterceptOmegaCache = (theta * deltai / part1 + (1 + theta * deltai) * theta * sum_logS2DivS1 / part2) * sum_dFda0;
		hessian.setElem(index.length + 1, 0, hessian.getElem (index.length + 1, 0) + hessianInterceptOmegaCache);
	}
	
	
	private void update2ndDerivForAlphakAlphaq ( DenseSymMatrix hessian ) {
		for ( int k = 1; k < index.length; k++ ) {
			// Since q never exceeds k, only the lower triangle is filled. A pair is skipped
			// when either index is not in redun.
			for (int q = 1; q <= k; q++) {
				if (!PRMUtility.isIn(redun, index[k])
						|| !PRMUtility.isIn(redun, index[q]))
					continue;
				hessian.setElem(k, q, hessian.getElem(k, q)
						+ hessianInterceptCache * values[k]
						* values[q]);
			}
				
		}
	}
	
	private void update2ndDerivForAlphakTau ( DenseSymMatrix hessian ) {
		
		for ( int k = 1; k < index.length; k++ ) {
			if ( ! PRMUtility.isIn(redun, index[k]) )
				continue;
			// Row values.length and column k take the intercept-tau cache scaled by the covariate
			// value.
			hessian.setElem(values.length, k, hessian.getElem(values.length, k) + hessianInterceptTauCache * values[k]);

		}
	}

	private void update2ndDerivForTau (DenseSymMatrix hessian) {
		
		double part1 = 1 - theta * sum_logS2DivS1;
		double part2 = part1 * part1;
		hessian.setElem(index.length, index.length, hessian.getElem(index.length, index.length)
				+ sum_delta_ddAddt + (1 + theta * deltai) * (sum_ddFddt / part1 + theta * sum_dFdt * sum_dFdt / part2));
	}

	private void update2ndDerivForAlphakOmega ( DenseSymMatrix hessian ) {
		
		for ( int k = 1; k < index.length; k++ ) {
			if ( !PRMUtility.isIn(redun, index[k]) )
				continue;
			hessian.setElem(values.length + 1, k, hessian.getElem(values.length + 1, k) + hessianInterceptOmegaCache * values[k]);
		}
	}
	
	private void update2ndDerivForTauOmega ( DenseSymMatrix hessian ) {
		
		double part1 = 1 - theta * sum_logS2DivS1;
		double part2 = part1 * part1;
		// Same theta factor as the intercept-omega term, applied to sum_dFdt instead of sum_dFda0.
		hessian.setElem(values.length + 1, values.length, hessian.getElem(values.length + 1, values.length) +
												(theta * deltai / part1 + (1 + theta * deltai) * 
												theta * sum_logS2DivS1 / part2) * sum_dFdt);
	}
	
	private void update2ndDerivForOmega ( DenseSymMatrix hessian ) {
		double ddLddw = 0.0;
		double part1 = 1 - theta * sum_logS2DivS1;
		double part2 = part1 * part1;
		double[] ret;
		double gammaOmegaDelta, gammaOmegaDelta1stDeriv, gammaOmegaDelta2ndDeriv;
		double gammaOmiga, gammaOmiga1stDeriv, gammaOmiga2ndDeriv;
		ret = FuncCompUtil.computeTauFunc4ExpOmigaAndDelta(theta, deltai, 2);
		gammaOmegaDelta = Math.exp (ret[0]);
		gammaOmegaDelta1stDeriv = ret[1];
		gammaOmegaDelta2ndDeriv = ret[2];
		
		ret = FuncCompUtil.computeTauFunc4ExpOmiga(theta, 2);
		gammaOmiga = Math.exp (ret[0]);
		gammaOmiga1stDeriv = ret[1];
		gammaOmiga2ndDeriv = ret[2];
		
		ret = FuncCompUtil.computeTauFunc4OmigaSquare (theta, 2);
		// ddLddw collects the omega second-derivative terms one at a time; the last four add and
		// subtract squared ratios and second-derivative ratios from the two tau functions.
		ddLddw += - thetaInv * Math.log (1 - theta * sum_logS2DivS1);
		ddLddw += - sum_logS2DivS1 / part1;
		ddLddw += theta * deltai * sum_logS2DivS1 / part1;
		ddLddw += theta * (1 + theta * deltai) * sum_logS2DivS1 * sum_logS2DivS1 / part2;
		ddLddw += - (gammaOmegaDelta1stDeriv / gammaOmegaDelta) * (gammaOmegaDelta1stDeriv / gammaOmegaDelta);
		ddLddw += gammaOmegaDelta2ndDeriv / gammaOmegaDelta;
		ddLddw += gammaOmiga1stDeriv / gammaOmiga* (gammaOmiga1stDeriv / gammaOmiga);
		ddLddw += - gammaOmiga2ndDeriv / gammaOmiga;
		hessian.setElem (values.length + 1, values.length + 1, hessian.getElem(values.length + 1, values.length + 1) + ddLddw);
	}
	
	/**
	 * Returns (t / alpha)^beta; for a positive beta and t = 0 this is 0, which the t1 guards in
	 * init rely on.
	 */
	private double getGValue ( double t ) {
		return Math.pow ( t / alpha, beta );
	}

}
