package com.qualara.ac.admm.fitting.closedform;

import com.qualara.math.matrix.DenseSymMatrix;

/**
 * The x-update of ADMM for a quadratic objective f(x) = f0 + g'x + x'Hx/2 (the client's
 * objective, gradient and Hessian at x = 0; for least squares H = A'A and g = -A'y): x minimizes
 * f(x) + rho/2 ||x - z + u||^2, so (H + rho I) x = -g + rho (z - u).
 */
public class ADMMClosedForm {

	private final int nParams;
	private final double[] vectorU;
	private final double[] vectorZ;
	private final double rho;
	private double objFun0 = 0.0;
	private double[] gradient = null;
	private DenseSymMatrix hessian = null;
	private double[] estParams = null;
	private double objFun = Double.NaN;

	/**
	 * @param nParams number of parameters
	 * @param vectorU the scaled dual variables u (null: zero)
	 * @param vectorZ the global parameters z (null: zero)
	 * @param rho the ADMM penalty
	 */
	public ADMMClosedForm(int nParams, double[] vectorU, double[] vectorZ, double rho) {
		this.nParams = nParams;
		this.vectorU = vectorU;
		this.vectorZ = vectorZ;
		this.rho = rho;
	}

	public void setAccumStats(double objFun, double[] gradient, DenseSymMatrix hessian) {
		this.objFun0 = objFun;
		this.gradient = gradient;
		this.hessian = hessian;
	}

	/**
	 * Solves for x.
	 *
	 * @return false when the statistics are missing or H + rho I is singular
	 */
	public boolean estimate() {
		if (gradient == null || hessian == null || hessian.getNRows() != nParams) {
			return false;
		}
		DenseSymMatrix system = new DenseSymMatrix(hessian);
		system.addConstToDiagonal(rho);
		double[] rhs = new double[nParams];
		for (int i = 0; i < nParams; i++) {
			double z = vectorZ == null ? 0.0 : vectorZ[i];
			double u = vectorU == null ? 0.0 : vectorU[i];
			rhs[i] = -gradient[i] + rho * (z - u);
		}
		// Sweeping every pivot leaves -(H + rho I)^-1.
		for (int k = 0; k < nParams; k++) {
			if (!system.sweep(k, 0.0, null, null, false)) {
				return false;
			}
		}
		double[] x = new double[nParams];
		system.computeSV(rhs, x);
		double quad = 0.0;
		double lin = 0.0;
		for (int i = 0; i < nParams; i++) {
			x[i] = -x[i];
		}
		double[] hx = new double[nParams];
		hessian.computeSV(x, hx);
		for (int i = 0; i < nParams; i++) {
			lin += gradient[i] * x[i];
			quad += x[i] * hx[i];
		}
		estParams = x;
		objFun = objFun0 + lin + 0.5 * quad;
		return true;
	}

	public double[] getEstParams() {
		return estParams;
	}

	/** The objective f at the estimate. */
	public double getObjFun() {
		return objFun;
	}

	/** H, which is A'A for least squares. */
	public DenseSymMatrix getATA() {
		return hessian;
	}

	/** -g, which is A'y for least squares. */
	public double[] getATy() {
		double[] aty = new double[nParams];
		for (int i = 0; i < nParams; i++) {
			aty[i] = -gradient[i];
		}
		return aty;
	}
}
