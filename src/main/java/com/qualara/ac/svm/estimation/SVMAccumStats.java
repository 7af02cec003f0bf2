package com.qualara.ac.svm.estimation;

import com.qualara.ac.svm.model.SVMDesignMatrix;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.math.matrix.DenseSymMatrix;

/**
 * The loss of a linear SVM on one part of the data at the parameters ADMM sends, with its
 * gradient and Hessian, for ADMM's Newton or L-BFGS step. The loss is the squared hinge loss
 * sum of w max(0, 1 - y f(x))^2 for classes coded -1/1 (one against the rest per class for more
 * than two classes), and the squared epsilon-insensitive loss sum of w max(0, |y - f(x)| - epsilon)^2
 * for a continuous target. Both are convex and differentiable; the Hessian is the generalized
 * one, 2 w x x' over the cases with positive loss.
 */
public class SVMAccumStats {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private double[] estParams;
	private double objFun;
	private double[] gradient;
	private DenseSymMatrix hessian;

	public SVMAccumStats(double[] estParams) {
		setEstParams(estParams);
	}

	public void setEstParams(double[] estParams) {
		this.estParams = estParams;
	}

	public double[] getEstParams() {
		return estParams;
	}

	/**
	 * Computes loss, gradient and (unless the model is too large for Newton steps) Hessian over
	 * the cases.
	 * @param cases encoded cases: target -1/1 (two classes), class index (more) or value
	 */
	public void compute(Iterable<double[]> cases, SVMDesignMatrix designMatrix, SVMSettings settings) {
		int p = estParams.length;
		int perTarget = designMatrix.getNParams();
		int nTarget = p / perTarget;
		objFun = 0;
		gradient = new double[p];
		hessian = new DenseSymMatrix(settings.isLargeP() ? 0 : p);
		int[] inds = new int[designMatrix.getNEffects()];
		double[] vals = new double[designMatrix.getNEffects()];
		int[] shifted = new int[inds.length];
		int dep = settings.getRegSettings().getDependent();
		int freqVar = settings.getRegSettings().getFrequencyWeightVar();
		for (double[] row : cases) {
			int n = designMatrix.expandRowX(row, inds, vals);
			double w = freqVar >= 0 ? row[freqVar] : 1.0;
			for (int c = 0; c < nTarget; c++) {
				int offset = c * perTarget;
				double f = 0;
				for (int i = 0; i < n; i++) {
					shifted[i] = offset + inds[i];
					f += estParams[shifted[i]] * vals[i];
				}
				double y = row[dep];
				double slope;
				double excess;
				if (settings.isContTarget()) {
					double r = y - f;
					excess = Math.abs(r) - settings.getEpsilon();
					slope = r > 0 ? -1 : 1;
				} else {
					double label = nTarget == 1 ? y : ((int) y == c ? 1.0 : -1.0);
					excess = 1 - label * f;
					slope = -label;
				}
				if (excess <= 0) {
					continue;
				}
				objFun += w * excess * excess;
				for (int i = 0; i < n; i++) {
					gradient[shifted[i]] += 2 * w * excess * slope * vals[i];
				}
				if (!settings.isLargeP()) {
					hessian.updateXXSparse(n, shifted, vals, 2 * w);
				}
			}
		}
	}

	public double getObjFun() {
		return objFun;
	}

	public double[] getGradient() {
		return gradient;
	}

	public DenseSymMatrix getHessian() {
		return hessian;
	}

	/**
	 * @return null: the loss is sent at the current parameters only, not at step-halving points
	 */
	public double[] getObjectFunctionSHResult() {
		return null;
	}

	/**
	 * @return 0: the response-probability bounds ADMM checks for separation concern logistic
	 * models only
	 */
	public double getObsRespProbMin() {
		return 0;
	}

	public double getObsRespProbMax() {
		return 0;
	}

	public double getCompProbMin() {
		return 0;
	}
}
