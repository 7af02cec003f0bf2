package com.qualara.ac.generalizedlinear.optimizer;

import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.ac.generalizedlinear.model.YAdapter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Accumulates the log-likelihood of a multinomial model, its gradient and information matrix (or
 * its values at the step-halving points), for a target of C categories coded 0 .. C-1.
 * <ul>
 * <li>Nominal (generalized logit): category c &lt; C-1 has its own block of regression
 * parameters (block c holds parameters c * p .. c * p + p - 1), the last category is the
 * reference: pi_c = exp(x b_c) / (1 + sum exp(x b_d)).</li>
 * <li>Ordinal (cumulative link F): the C-1 thresholds come first, then the regression parameters
 * shared by all categories: P(Y &lt;= c) = F(theta_c + x b).</li>
 * </ul>
 * The information matrix is the expected one (1) or the observed one (2).
 */
public class GLEMultinomialOptAccumStats extends GLEOptAccumStats {

	private static final long serialVersionUID = 2209722781130548862L;

	private final GLESettings settings;
	private final DesignMatrix designMatrix;
	private final List<double[]> paramEsts;
	private final boolean ordinal;
	private final int nCats;
	private final int nFixed;
	private final LinkFunction link;
	private final YAdapter yAdapter;
	private final int[] inds;
	private final double[] vals;
	private final double[] pi;
	private final boolean[] invalid;

	public GLEMultinomialOptAccumStats(List<double[]> paramEsts, GLESettings settings, DesignMatrix designMatrix,
			int accumStatsIndicator) {
		super(paramEsts.get(0).length, accumStatsIndicator);
		this.settings = settings;
		this.designMatrix = designMatrix;
		this.paramEsts = paramEsts;
		this.estParams = paramEsts.get(0);
		this.ordinal = settings.getDistributionType() == DistributionType.ORDINAL;
		this.nCats = designMatrix.getDepVarsCategories()[0];
		this.nFixed = designMatrix.getNFixedParameters();
		this.link = ordinal ? LinkFunctionFactory.createLinkFunction(settings.getLinkFunctionType(), settings.getLinkParam()) : null;
		this.yAdapter = new YAdapter(settings, designMatrix, estParams);
		this.inds = new int[designMatrix.getNFixedEffects()];
		this.vals = new double[designMatrix.getNFixedEffects()];
		this.pi = new double[nCats];
		this.nStepHalvings = accumStatsIndicator == 3 ? paramEsts.size() : 0;
		this.objFunSHValues = new double[nStepHalvings];
		this.invalid = new boolean[Math.max(1, paramEsts.size())];
		this.obsRespProbMin = 1.0;
		this.obsRespProbMax = 0.0;
		this.compProbMin = 1.0;
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		nGoodRecords = 0;
		nBadRecords = 0;
		while (iter.hasNext()) {
			double[] record = iter.next();
			if (update(record, yAdapter.getFrequencyWeight(record))) {
				nGoodRecords++;
			} else {
				nBadRecords++;
			}
		}
		if (accumStatsIndicator == 3) {
			for (int k = 0; k < objFunSHValues.length; k++) {
				if (invalid[k]) {
					objFunSHValues[k] = MissingValue.getMissing();
				}
			}
		} else if (invalid[0]) {
			objFun = MissingValue.getMissing();
		}
	}

	@Override
	public boolean update(double[] record) {
		return update(record, yAdapter.getFrequencyWeight(record));
	}

	/**
	 * Fills pi with the category probabilities at params; for an ordinal target cum receives
	 * the cumulative probabilities F(theta_c + x b) of c &lt; C-1.
	 *
	 * @return false if a probability is not positive
	 */
	private boolean probabilities(double[] record, int n, double[] params, double[] cum) {
		if (ordinal) {
			double eta = yAdapter.getLinearPredictor(record, inds, vals, n, shifted(params));
			double prev = 0.0;
			for (int c = 0; c < nCats - 1; c++) {
				cum[c] = link.getInverseValue(params[c] + eta);
				pi[c] = cum[c] - prev;
				prev = cum[c];
			}
			pi[nCats - 1] = 1.0 - prev;
		} else {
			double sum = 1.0;
			for (int c = 0; c < nCats - 1; c++) {
				double eta = 0.0;
				for (int i = 0; i < n; i++) {
					if (inds[i] >= 0) {
						eta += vals[i] * params[c * nFixed + inds[i]];
					}
				}
				pi[c] = Math.exp(eta + yAdapter.getOffset(record));
				sum += pi[c];
			}
			pi[nCats - 1] = 1.0;
			for (int c = 0; c < nCats; c++) {
				pi[c] /= sum;
			}
		}
		for (int c = 0; c < nCats; c++) {
			if (!(pi[c] > 0.0) || Double.isInfinite(pi[c])) {
				return false;
			}
		}
		return true;
	}

	private double[] shiftedBuf = null;

	/**
	 * @return the regression parameters of an ordinal model (after the thresholds)
	 */
	private double[] shifted(double[] params) {
		if (shiftedBuf == null) {
			shiftedBuf = new double[nFixed];
		}
		System.arraycopy(params, nCats - 1, shiftedBuf, 0, nFixed);
		return shiftedBuf;
	}

	@Override
	public boolean update(double[] record, double weight) {
		if (!(weight > 0) || !designMatrix.expandRowX(record, inds, vals, settings.isTransformEffects())) {
			return false;
		}
		int n = designMatrix.getNFixedEffects();
		int y = (int) Math.round(yAdapter.getResponse(record));
		if (y < 0 || y >= nCats) {
			return false;
		}
		double omega = weight * yAdapter.getRegressionWeight(record);
		double[] cum = new double[nCats];
		accumWeight += weight;
		if (accumStatsIndicator == 3) {
			for (int k = 0; k < paramEsts.size(); k++) {
				if (!probabilities(record, n, paramEsts.get(k), cum)) {
					invalid[k] = true;
				} else {
					objFunSHValues[k] += omega * Math.log(pi[y]);
				}
			}
			return true;
		}
		if (!probabilities(record, n, estParams, cum)) {
			invalid[0] = true;
			return true;
		}
		objFun += omega * Math.log(pi[y]);
		obsRespProbMin = Math.min(obsRespProbMin, pi[y]);
		obsRespProbMax = Math.max(obsRespProbMax, pi[y]);
		for (int c = 0; c < nCats; c++) {
			compProbMin = Math.min(compProbMin, pi[c]);
		}
		if (accumStatsIndicator == 0) {
			return true;
		}
		if (ordinal) {
			updateOrdinal(n, y, omega, cum);
		} else {
			updateNominal(n, y, omega);
		}
		return true;
	}

	private void updateNominal(int n, int y, double omega) {
		for (int c = 0; c < nCats - 1; c++) {
			double g = omega * ((c == y ? 1.0 : 0.0) - pi[c]);
			for (int i = 0; i < n; i++) {
				if (inds[i] >= 0) {
					gradient[c * nFixed + inds[i]] += vals[i] * g;
				}
			}
			if (accumStatsIndicator == 1 || accumStatsIndicator == 2) {
				// the log-likelihood is concave in the parameters: observed = expected information
				for (int d = 0; d <= c; d++) {
					double h = omega * pi[c] * ((c == d ? 1.0 : 0.0) - pi[d]);
					addBlock(n, c * nFixed, d * nFixed, h, c == d);
				}
			}
		}
	}

	private void addBlock(int n, int rowOffset, int colOffset, double h, boolean diagonalBlock) {
		for (int a = 0; a < n; a++) {
			if (inds[a] < 0) {
				continue;
			}
			for (int b = 0; b < n; b++) {
				if (inds[b] < 0 || diagonalBlock && inds[b] > inds[a]) {
					continue;
				}
				int row = rowOffset + inds[a];
				int col = colOffset + inds[b];
				hessian.setElem(row, col, hessian.getElem(row, col) + h * vals[a] * vals[b]);
			}
		}
	}

	/**
	 * The derivative of category c's probability with respect to the thresholds (f_c at c,
	 * -f_(c-1) at c-1) and to the linear predictor (f_c - f_(c-1)).
	 */
	private void updateOrdinal(int n, int y, double omega, double[] cum) {
		int t = nCats - 1;
		double[] f = new double[t];
		double[] fp = new double[t];
		// the cumulative links give the derivatives of their inverse F: the density and its slope
		for (int c = 0; c < t; c++) {
			f[c] = link.get1stDerivativeValue(cum[c]);
			fp[c] = link.get2ndDerivativeValue(cum[c]);
		}
		double fy = y < t ? f[y] : 0.0;
		double fy1 = y > 0 ? f[y - 1] : 0.0;
		// gradient of log pi_y
		if (y < t) {
			gradient[y] += omega * fy / pi[y];
		}
		if (y > 0) {
			gradient[y - 1] -= omega * fy1 / pi[y];
		}
		double gEta = omega * (fy - fy1) / pi[y];
		for (int i = 0; i < n; i++) {
			if (inds[i] >= 0) {
				gradient[t + inds[i]] += vals[i] * gEta;
			}
		}
		if (accumStatsIndicator == 1) {
			// sum over categories of d pi_c d pi_c' / pi_c
			for (int c = 0; c < nCats; c++) {
				double fc = c < t ? f[c] : 0.0;
				double fc1 = c > 0 ? f[c - 1] : 0.0;
				addOrdinalOuter(n, c, fc, fc1, omega / pi[c]);
			}
		} else if (accumStatsIndicator == 2) {
			addOrdinalOuter(n, y, fy, fy1, omega / (pi[y] * pi[y]));
			// minus the second derivatives of pi_y over pi_y
			double w = -omega / pi[y];
			double fpy = y < t ? fp[y] : 0.0;
			double fpy1 = y > 0 ? fp[y - 1] : 0.0;
			if (y < t) {
				addElem(y, y, w * fpy);
			}
			if (y > 0) {
				addElem(y - 1, y - 1, -w * fpy1);
			}
			for (int i = 0; i < n; i++) {
				if (inds[i] < 0) {
					continue;
				}
				if (y < t) {
					addElem(t + inds[i], y, w * fpy * vals[i]);
				}
				if (y > 0) {
					addElem(t + inds[i], y - 1, -w * fpy1 * vals[i]);
				}
			}
			for (int a = 0; a < n; a++) {
				for (int b = 0; b < n; b++) {
					if (inds[a] >= 0 && inds[b] >= 0 && inds[b] <= inds[a]) {
						addElem(t + inds[a], t + inds[b], w * (fpy - fpy1) * vals[a] * vals[b]);
					}
				}
			}
		}
	}

	/**
	 * Adds weight * d d' for the derivative d of pi_c: fc at threshold c, -fc1 at threshold c-1,
	 * (fc - fc1) x at the regression parameters.
	 */
	private void addOrdinalOuter(int n, int c, double fc, double fc1, double weight) {
		int t = nCats - 1;
		int[] idx = new int[n + 2];
		double[] d = new double[n + 2];
		int m = 0;
		if (c < t) {
			idx[m] = c;
			d[m++] = fc;
		}
		if (c > 0) {
			idx[m] = c - 1;
			d[m++] = -fc1;
		}
		for (int i = 0; i < n; i++) {
			if (inds[i] >= 0) {
				idx[m] = t + inds[i];
				d[m++] = (fc - fc1) * vals[i];
			}
		}
		hessian.updateXXSparse(m, idx, d, weight);
	}

	private void addElem(int row, int col, double value) {
		if (col > row) {
			int tmp = row;
			row = col;
			col = tmp;
		}
		hessian.setElem(row, col, hessian.getElem(row, col) + value);
	}
}
