package com.qualara.ac.admm.fitting.lbfgs;

import java.util.LinkedList;

/**
 * The search direction of L-BFGS: keeps the last pairs s = x(k) - x(k-1), y = g(k) - g(k-1)
 * (at most lenOfHistory) and computes p = -H g with the two-loop recursion, H the inverse Hessian
 * approximation scaled by s'y / y'y of the newest pair.
 */
public class LBFGSDirectionHelper {

	private final int nEstParams;
	private final int lenOfHistory;
	private final LinkedList<double[]> sList = new LinkedList<double[]>();
	private final LinkedList<double[]> yList = new LinkedList<double[]>();
	/** The point and gradient saved last; null before the first save. */
	private double[] xLast = null;
	private double[] gLast = null;

	public LBFGSDirectionHelper(int nEstParams, int lenOfHistory) {
		this.nEstParams = nEstParams;
		this.lenOfHistory = Math.max(1, lenOfHistory);
	}

	/**
	 * Saves the point and gradient of iteration iter; the pair they form with the previous ones is
	 * added by computeChangeOfParameter.
	 */
	public void saveHistory(int iter, double[] estParams, double[] gradient) {
		xLast = estParams.clone();
		gLast = gradient.clone();
	}

	/**
	 * Computes the direction p at the new point x with gradient g, after adding the pair (x -
	 * x(last), g - g(last)) to the history when its curvature s'y is positive. With non-negative
	 * regression a parameter (other than the intercept, the first one, when it is used) that is at
	 * zero does not move below it.
	 */
	public void computeChangeOfParameter(double[] estParams, double[] gradient, double[] estParamsChg,
			boolean isNonNeg, boolean isUseIntercept) {
		if (xLast != null) {
			double[] s = new double[nEstParams];
			double[] y = new double[nEstParams];
			double sy = 0.0;
			for (int i = 0; i < nEstParams; i++) {
				s[i] = estParams[i] - xLast[i];
				y[i] = gradient[i] - gLast[i];
				sy += s[i] * y[i];
			}
			if (sy > 0.0) {
				sList.addLast(s);
				yList.addLast(y);
				if (sList.size() > lenOfHistory) {
					sList.removeFirst();
					yList.removeFirst();
				}
			}
		}
		int m = sList.size();
		double[] q = gradient.clone();
		double[] alpha = new double[m];
		double[] rhoK = new double[m];
		for (int k = m - 1; k >= 0; k--) {
			rhoK[k] = 1.0 / dot(yList.get(k), sList.get(k));
			alpha[k] = rhoK[k] * dot(sList.get(k), q);
			axpy(-alpha[k], yList.get(k), q);
		}
		double gamma = 1.0;
		if (m > 0) {
			double[] s = sList.getLast();
			double[] y = yList.getLast();
			gamma = dot(s, y) / dot(y, y);
		}
		for (int i = 0; i < nEstParams; i++) {
			q[i] *= gamma;
		}
		for (int k = 0; k < m; k++) {
			double beta = rhoK[k] * dot(yList.get(k), q);
			axpy(alpha[k] - beta, sList.get(k), q);
		}
		for (int i = 0; i < nEstParams; i++) {
			estParamsChg[i] = -q[i];
			if (isNonNeg && !(isUseIntercept && i == 0) && estParams[i] <= 0.0 && estParamsChg[i] < 0.0) {
				estParamsChg[i] = 0.0;
			}
		}
	}

	private double dot(double[] a, double[] b) {
		double sum = 0.0;
		for (int i = 0; i < nEstParams; i++) {
			sum += a[i] * b[i];
		}
		return sum;
	}

	private void axpy(double a, double[] x, double[] y) {
		for (int i = 0; i < nEstParams; i++) {
			y[i] += a * x[i];
		}
	}
}
