package com.qualara.ac.generalizedlinear.modelselection.variableselection;

import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

/**
 * Tests of model effects from the gradient and the information matrix of the parameters: the
 * Wald test of an effect in the model, and the score test of an effect not in it (its
 * parameters at 0), both against a chi-square with as many degrees of freedom as the effect has
 * parameters that are not redundant.
 */
public class EffectTests {

	private static final double TOL = 1.0e-10;

	/**
	 * @param ftEffect the effect's index among the design matrix's effects (the intercept first
	 *            when there is one)
	 * @return the positions of the effect's parameters among the estimates (each category's
	 *         block of a nominal target; after the thresholds of an ordinal one)
	 */
	public static int[] paramIndices(GLESettings settings, DesignMatrix designMatrix, int ftEffect) {
		int[] first = new int[1];
		int[] count = new int[1];
		designMatrix.getParamsForFixedEffect(ftEffect, first, count);
		int p = designMatrix.getNFixedParameters();
		int nCats = designMatrix.getDepVarsCategories()[0];
		DistributionType dist = settings.getDistributionType();
		if (dist == DistributionType.NOMINAL) {
			int[] idx = new int[count[0] * (nCats - 1)];
			int k = 0;
			for (int c = 0; c < nCats - 1; c++) {
				for (int j = 0; j < count[0]; j++) {
					idx[k++] = c * p + first[0] + j;
				}
			}
			return idx;
		}
		int offset = dist == DistributionType.ORDINAL ? nCats - 1 : 0;
		int[] idx = new int[count[0]];
		for (int j = 0; j < count[0]; j++) {
			idx[j] = offset + first[0] + j;
		}
		return idx;
	}

	/**
	 * @return the significance of the Wald test of the effect whose parameters are eff (all
	 *         free), from the estimates and the information matrix of the free parameters
	 */
	public static double wald(double[] theta, DenseSymMatrix info, boolean[] free, int[] eff) {
		int[] f = indices(free, true);
		DenseSymMatrix cov = inverse(sub(info, f, f), null);
		int[] pos = new int[eff.length];
		for (int i = 0; i < eff.length; i++) {
			pos[i] = position(f, eff[i]);
		}
		DenseSymMatrix v = new DenseSymMatrix(eff.length);
		for (int a = 0; a < eff.length; a++) {
			for (int b = 0; b <= a; b++) {
				v.setElem(a, b, cov.getElem(pos[a], pos[b]));
			}
		}
		double[] beta = new double[eff.length];
		for (int i = 0; i < eff.length; i++) {
			beta[i] = theta[eff[i]];
		}
		return chiSquare(beta, v);
	}

	/**
	 * @return the significance of the score test of the effect whose parameters are eff (none
	 *         free), from the gradient and the information matrix at the estimates of the free
	 *         parameters
	 */
	public static double score(double[] gradient, DenseSymMatrix info, boolean[] free, int[] eff) {
		int[] f = indices(free, true);
		DenseSymMatrix hff = inverse(sub(info, f, f), null);
		double[][] hef = new double[eff.length][f.length];
		for (int a = 0; a < eff.length; a++) {
			for (int b = 0; b < f.length; b++) {
				hef[a][b] = info.getElem(eff[a], f[b]);
			}
		}
		DenseSymMatrix v = new DenseSymMatrix(eff.length);
		for (int a = 0; a < eff.length; a++) {
			double[] t = new double[f.length];
			hff.computeSV(hef[a], t);
			for (int b = 0; b <= a; b++) {
				double s = 0.0;
				for (int k = 0; k < f.length; k++) {
					s += hef[b][k] * t[k];
				}
				v.setElem(a, b, info.getElem(eff[a], eff[b]) - s);
			}
		}
		double[] g = new double[eff.length];
		for (int i = 0; i < eff.length; i++) {
			g[i] = gradient[eff[i]];
		}
		return chiSquare(g, v);
	}

	/**
	 * @return the significance of x' V^- x on the rank of V
	 */
	private static double chiSquare(double[] x, DenseSymMatrix v) {
		CCBitSet nonRedundant = new CCBitSet(x.length);
		DenseSymMatrix inv = inverse(v, nonRedundant);
		int df = 0;
		for (int i = 0; i < x.length; i++) {
			if (nonRedundant.get(i)) {
				df++;
			}
		}
		if (df == 0) {
			return 1.0;
		}
		double stat = inv.computeVSV(x);
		return 1.0 - new ChiSquaredDistribution(df).cumulativeProbability(Math.max(0.0, stat));
	}

	private static DenseSymMatrix inverse(DenseSymMatrix m, CCBitSet nonRedundant) {
		DenseSymMatrix out = new DenseSymMatrix(m.getNRows());
		if (m.getNRows() > 0) {
			m.cholInverse(m.getDiagonal(), TOL, out, nonRedundant == null ? new CCBitSet(m.getNRows()) : nonRedundant);
		}
		return out;
	}

	private static DenseSymMatrix sub(DenseSymMatrix m, int[] rows, int[] cols) {
		DenseSymMatrix out = new DenseSymMatrix(rows.length);
		for (int a = 0; a < rows.length; a++) {
			for (int b = 0; b <= a; b++) {
				out.setElem(a, b, m.getElem(rows[a], cols[b]));
			}
		}
		return out;
	}

	private static int[] indices(boolean[] mask, boolean value) {
		int n = 0;
		for (boolean b : mask) {
			if (b == value) {
				n++;
			}
		}
		int[] idx = new int[n];
		int k = 0;
		for (int i = 0; i < mask.length; i++) {
			if (mask[i] == value) {
				idx[k++] = i;
			}
		}
		return idx;
	}

	private static int position(int[] idx, int value) {
		for (int i = 0; i < idx.length; i++) {
			if (idx[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
